// Stand-in for com.facebook.widget.WebDialog of the Facebook Android SDK 3.x (no registry serves that SDK).
// There is no Facebook web site behind the stand-in: the dialog shows its parameters (the message and the
// recipients, or the link) with Send and Cancel. Send completes with an id made on the device ("request" for app
// requests, "post_id" for a feed post) and the recipients as "to[0]", "to[1]", ...; Cancel (or Back) reports the
// dialog cancelled (FacebookOperationCanceledException) to its listener.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

import java.util.UUID;

public class WebDialog extends Dialog {

    private final String action;
    private final Bundle parameters;
    private final OnCompleteListener listener;
    private boolean completed;

    /** Called once when the dialog ends: values on success, or an error (a cancel is an error too). */
    public interface OnCompleteListener {
        void onComplete(Bundle values, com.facebook.FacebookException error);
    }

    private WebDialog(Context context, String action, Bundle parameters, OnCompleteListener listener) {
        super(context);
        this.action = action;
        this.parameters = parameters;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(getContext());
        text.setText(parameters.containsKey("to") ? parameters.getString("message") + "\nTo: " + parameters.getString("to")
                : parameters.getString("link"));
        layout.addView(text);
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                if ("Send".equals(((Button) button).getText())) {
                    send();
                } else {
                    cancel();
                }
            }
        };
        for (String label : new String[] {"Cancel", "Send"}) {
            Button button = new Button(getContext());
            button.setText(label);
            button.setOnClickListener(onClick);
            layout.addView(button);
        }
        setContentView(layout);
    }

    private void send() {
        Bundle values = new Bundle();
        values.putString("apprequests".equals(action) ? "request" : "post_id",
                Long.toString(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE));
        if (parameters.containsKey("to")) {
            String[] to = TextUtils.split(parameters.getString("to"), ", ");
            for (int i = 0; i < to.length; i++) {
                values.putString("to[" + i + "]", to[i]);
            }
        }
        complete(values, null);
        dismiss();
    }

    @Override
    public void cancel() {
        complete(null, new FacebookOperationCanceledException("The " + action + " dialog was cancelled."));
        super.cancel();
    }

    private void complete(Bundle values, com.facebook.FacebookException error) {
        if (!completed && listener != null) {
            listener.onComplete(values, error);
        }
        completed = true;
    }

    /** Builds the dialog that sends app requests (invites) to friends. */
    public static class RequestsDialogBuilder {
        private final Context context;
        private final Bundle parameters = new Bundle();
        private OnCompleteListener listener;

        public RequestsDialogBuilder(Context context, Session session) {
            // The session is ignored, while the SDK's builder takes the access token and
            // application id from it.
            this.context = context;
        }

        public RequestsDialogBuilder setMessage(String message) {
            parameters.putString("message", message);
            return this;
        }

        public RequestsDialogBuilder setTo(String to) {
            parameters.putString("to", to);
            return this;
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, "apprequests", parameters, listener);
        }
    }

    /** Builds the dialog that shares a link on the user's feed. */
    public static class FeedDialogBuilder {
        /**
         * Only the link can be set here; the SDK's feed builder also sets name, caption,
         * description and picture.
         */
        private final Context context;
        private final Bundle parameters = new Bundle();
        private OnCompleteListener listener;

        public FeedDialogBuilder(Context context, Session session) {
            this.context = context;
        }

        public FeedDialogBuilder setLink(String link) {
            parameters.putString("link", link);
            return this;
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, "feed", parameters, listener);
        }
    }
}

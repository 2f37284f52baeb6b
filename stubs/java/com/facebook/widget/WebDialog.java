// Stand-in for com.facebook.widget.WebDialog of the Facebook Android SDK 3.x (no registry serves that SDK).
// There is no Facebook web site behind the stand-in: a dialog closes as soon as it is shown and reports
// itself cancelled (FacebookOperationCanceledException) to its listener.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog extends Dialog {

    private static final String TAG = "WebDialog";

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
    protected void onStart() {
        super.onStart();
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                cancelDialog();
            }
        });
    }

    private void cancelDialog() {
        if (completed) {
            return;
        }
        completed = true;
        Log.i(TAG, "Facebook " + action + " dialog " + parameters + " is not available; closed as cancelled");
        if (listener != null) {
            listener.onComplete(null, new FacebookOperationCanceledException("The " + action + " dialog was closed."));
        }
        dismiss();
    }

    /** Builds the dialog that sends app requests (invites) to friends. */
    public static class RequestsDialogBuilder {
        private final Context context;
        private final Bundle parameters = new Bundle();
        private OnCompleteListener listener;

        public RequestsDialogBuilder(Context context, Session session) {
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

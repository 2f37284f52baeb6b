/*
 * Builds Facebook invite request dialogs, addressed to the given user ids, with the app's invite
 * message. The session-open state is captured at construction. The one-argument form uses the
 * logging invite listener by default.
 */
package com.elvivik.socsav.facebook;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.elvivik.socsav.R;

import java.util.List;

public class RequestTemplate extends AFacebookOperations implements RequestOperations {

    private final Context context;

    public RequestTemplate(Activity activity) {
        // Session.getActiveSession() must be non-null at construction.
        super(Session.getActiveSession().isOpened());
        this.context = activity;
    }

    @Override
    public WebDialog createInviteDialog(List<String> toFacebookUserIds) {
        WebDialog.OnCompleteListener listener = new SimpleInviteCompleteListener();
        return createInviteDialog(toFacebookUserIds, listener);
    }

    @Override
    public WebDialog createInviteDialog(List<String> toFacebookUserIds,
                                        WebDialog.OnCompleteListener onCompleteListener) {
        // The returned dialog is built but not shown. This path does not call
        // requireAuthorization.
        WebDialog inviteDialog = new WebDialog.RequestsDialogBuilder(context, Session.getActiveSession())
                .setMessage(context.getString(R.string.invite_friend_post_message))
                .setTo(TextUtils.join(", ", toFacebookUserIds))
                .setOnCompleteListener(onCompleteListener)
                .build();
        return inviteDialog;
    }
}

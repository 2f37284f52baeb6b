/*
 * Builds Facebook feed dialogs that share a link, using the active session. Authorization is
 * checked once at construction and enforced each time a dialog is built. The one-argument form
 * uses the logging share listener by default.
 */
package com.elvivik.socsav.facebook;

import android.content.Context;

import com.facebook.Session;
import com.facebook.widget.WebDialog;

public class FeedTemplate extends AFacebookOperations implements FeedOperations {

    private final Context context;

    public FeedTemplate(Context context) {
        // Session.getActiveSession() must be non-null here, or construction fails.
        super(Session.getActiveSession().isOpened());
        this.context = context;
    }

    @Override
    public WebDialog createShareLinkDialog(String linkToShare) {
        WebDialog.OnCompleteListener listener = new SimpleShareCompleteListener();
        return createShareLinkDialog(linkToShare, listener);
    }

    @Override
    public WebDialog createShareLinkDialog(String linkToShare, WebDialog.OnCompleteListener completeListener) {
        // Throws before any dialog is built if no session was open when this object was created.
        requireAuthorization();
        // The returned dialog is not shown yet. The caller must call show() on it.
        WebDialog feedDialog = new WebDialog.FeedDialogBuilder(context, Session.getActiveSession())
                .setLink(linkToShare)
                .setOnCompleteListener(completeListener)
                .build();
        return feedDialog;
    }
}

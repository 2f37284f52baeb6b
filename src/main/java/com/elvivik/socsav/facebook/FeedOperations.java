/*
 * Builds Facebook feed dialogs that share a link.
 */
package com.elvivik.socsav.facebook;

import com.facebook.widget.WebDialog;

public interface FeedOperations {

    WebDialog createShareLinkDialog(String linkToShare);

    WebDialog createShareLinkDialog(String linkToShare, WebDialog.OnCompleteListener completeListener);
}

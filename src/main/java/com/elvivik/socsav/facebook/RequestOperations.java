/*
 * Builds Facebook request dialogs that invite the given users.
 */
package com.elvivik.socsav.facebook;

import com.facebook.widget.WebDialog;

import java.util.List;

public interface RequestOperations {

    WebDialog createInviteDialog(List<String> toFacebookUserIds);

    WebDialog createInviteDialog(List<String> toFacebookUserIds,
                                 WebDialog.OnCompleteListener onCompleteListener);
}

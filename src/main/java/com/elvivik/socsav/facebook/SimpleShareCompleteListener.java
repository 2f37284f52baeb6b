/*
 * Default listener for share dialogs. It logs the outcome and clears the Facebook session on one
 * kind of error. onComplete splits the result into cancel, error or success, and each case goes to
 * a protected hook that subclasses can override.
 */
package com.elvivik.socsav.facebook;

import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.lanvenix.uberutils.UberLog;

public class SimpleShareCompleteListener implements WebDialog.OnCompleteListener {

    private static final String LOG_TAG = "TSSFacebook";
    private static final String COOKIE = "cookie";

    @Override
    public void onComplete(Bundle values, FacebookException error) {
        if (error != null) {
            if (error instanceof FacebookOperationCanceledException) {
                handleCancelled();
            } else {
                handleError(error);
            }
        } else if (values == null || values.size() == 0) {
            handleCancelled();
        } else {
            handleSuccess(values);
        }
    }

    protected void handleCancelled() {
        UberLog.v(LOG_TAG, "Share cancelled.");
    }

    protected void handleSuccess(Bundle values) {
        UberLog.v(LOG_TAG, "Successfully shared.");
    }

    // Clear session if there is a cookie error.
    protected void handleError(FacebookException error) {
        String errorMessage = error != null ? error.getMessage() : null;
        UberLog.e(LOG_TAG, "Error sharing: %s.", errorMessage, error);
        // The match is case-sensitive: only a message containing the lowercase "cookie" clears the
        // session.
        if (errorMessage != null && errorMessage.contains(COOKIE)) {
            // Closes the active session and deletes its token, so the user must log in again
            // before the next share.
            Session.getActiveSession().closeAndClearTokenInformation();
        }
    }
}

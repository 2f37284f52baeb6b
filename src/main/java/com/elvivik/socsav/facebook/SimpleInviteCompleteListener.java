/*
 * Default listener for invite dialogs that only logs the outcome. onComplete sorts the result into
 * cancel, error or success, and each case goes to a protected hook that subclasses can override.
 */
package com.elvivik.socsav.facebook;

import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.widget.WebDialog;
import com.lanvenix.uberutils.UberLog;

public class SimpleInviteCompleteListener implements WebDialog.OnCompleteListener {

    private static final String LOG_TAG = "TSSFacebook";

    @Override
    public void onComplete(Bundle values, FacebookException error) {
        if (error != null) {
            // A cancel reported as an exception is treated the same as an empty result.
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
        UberLog.v(LOG_TAG, "Send invite cancelled.");
    }

    protected void handleSuccess(Bundle values) {
        // The dialog reports its request id under the "request" key. A success without it is still
        // logged as success.
        String requestId = values.getString("request");
        if (requestId != null) {
            UberLog.v(LOG_TAG, "Successfully sent invite with requestId: %s.", requestId);
        } else {
            UberLog.v(LOG_TAG, "Successfully sent invite but no requestId found.", requestId);
        }
    }

    protected void handleError(FacebookException error) {
        // The message is logged, with null when no error object is present.
        UberLog.e(LOG_TAG, "Error sending invite: %s.", error != null ? error.getMessage() : null, error);
    }
}

// Stand-in for com.facebook.FacebookOperationCanceledException of the Facebook Android SDK 3.x (no registry serves that SDK).
package com.facebook;

/** Reported when the user (or the stand-in) closes a Facebook dialog without finishing it. */
public class FacebookOperationCanceledException extends FacebookException {

    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}

// Stand-in for com.facebook.FacebookException of the Facebook Android SDK 3.x (no registry serves that SDK).
package com.facebook;

/** An error reported by the Facebook stand-in. */
public class FacebookException extends RuntimeException {

    /**
     * Only a message constructor exists here; the SDK's class has more.
     */
    public FacebookException(String message) {
        super(message);
    }
}

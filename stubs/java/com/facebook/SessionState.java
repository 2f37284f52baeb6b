// Stand-in for com.facebook.SessionState of the Facebook Android SDK 3.x (no registry serves that SDK).
package com.facebook;

/**
 * The life cycle of a {@link Session}: CREATED (no token), CREATED_TOKEN_LOADED (a token kept from an
 * earlier login), OPENING (a login is running), OPENED / OPENED_TOKEN_UPDATED (signed in), and the closed states.
 */
public enum SessionState {
    CREATED,
    CREATED_TOKEN_LOADED,
    OPENING,
    OPENED,
    OPENED_TOKEN_UPDATED,
    CLOSED_LOGIN_FAILED,
    CLOSED;

    public boolean isOpened() {
        return this == OPENED || this == OPENED_TOKEN_UPDATED;
    }
}

// Stand-in for com.google.android.gms.auth.UserRecoverableAuthException of Google Play services (no registry
// serves it).
package com.google.android.gms.auth;

import android.content.Intent;

/** A token request needs the user first: {@link #getIntent()} starts the screen where the user acts. */
public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}

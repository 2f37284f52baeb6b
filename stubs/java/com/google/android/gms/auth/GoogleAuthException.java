// Stand-in for com.google.android.gms.auth.GoogleAuthException of Google Play services (no registry serves it).
package com.google.android.gms.auth;

/** A token request failed for good: trying again will not help. */
public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}

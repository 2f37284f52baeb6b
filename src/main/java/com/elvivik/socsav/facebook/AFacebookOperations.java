/*
 * Base for the Facebook helpers: it records once, at construction, whether the session was open,
 * and lets subclasses fail fast when it was not.
 */
package com.elvivik.socsav.facebook;

public class AFacebookOperations {

    private final boolean isAuthorized;

    public AFacebookOperations(boolean isAuthorized) {
        this.isAuthorized = isAuthorized;
    }

    /**
     * Throws IllegalStateException when the flag captured by the constructor is false. A session
     * opened after construction does not change the outcome.
     */
    protected final void requireAuthorization() {
        if (!isAuthorized) {
            throw new IllegalStateException("Must be authorized to perform this operation");
        }
    }
}

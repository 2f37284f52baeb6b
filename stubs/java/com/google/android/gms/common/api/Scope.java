// Stand-in for com.google.android.gms.common.api.Scope of Google Play services (no registry serves it).
package com.google.android.gms.common.api;

/** An OAuth 2.0 scope a {@link GoogleApiClient} asks for. */
public final class Scope {

    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    @Override
    public String toString() {
        return scopeUri;
    }
}

// Stand-in for com.google.android.gms.common.api.Api of Google Play services (no registry serves it).
package com.google.android.gms.common.api;

/** Names an API a {@link GoogleApiClient} is built for. */
public final class Api<O extends Api.ApiOptions> {

    /** The options an API takes when it is added to a client. */
    public interface ApiOptions {
    }

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

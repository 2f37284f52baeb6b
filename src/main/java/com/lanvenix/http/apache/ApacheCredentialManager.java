/*
 * Provides one shared, eagerly created instance whose updateCredentials takes a client's
 * credentials provider. Its body is empty, so the provider passed in is left as it was.
 */
package com.lanvenix.http.apache;

import org.apache.http.client.CredentialsProvider;

/**
 * Hands process-wide credentials to every new Apache HTTP client. Nothing in the app registers any (its
 * requests carry their own Authorization header), so there are none to copy.
 */
public final class ApacheCredentialManager {

    private static final ApacheCredentialManager INSTANCE = new ApacheCredentialManager();

    private ApacheCredentialManager() {
    }

    public static ApacheCredentialManager getInstance() {
        return INSTANCE;
    }

    public void updateCredentials(CredentialsProvider provider) {
    }
}

package com.lanvenix.http.apache;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Process-wide registry of credentials by authentication scope. They are copied into the
 * credentials provider of every new Apache HTTP client.
 */
public final class ApacheCredentialManager {

    private static final ApacheCredentialManager INSTANCE = new ApacheCredentialManager();

    private final Map<AuthScope, Credentials> credentials = new LinkedHashMap<AuthScope, Credentials>();

    private ApacheCredentialManager() {
    }

    public static ApacheCredentialManager getInstance() {
        return INSTANCE;
    }

    public synchronized void updateCredentials(CredentialsProvider provider) {
        for (Map.Entry<AuthScope, Credentials> entry : credentials.entrySet()) {
            provider.setCredentials(entry.getKey(), entry.getValue());
        }
    }
}

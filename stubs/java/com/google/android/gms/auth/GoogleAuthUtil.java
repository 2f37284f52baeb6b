// Stand-in for com.google.android.gms.auth.GoogleAuthUtil of Google Play services (no registry serves it).
// Tokens are made on the device ("ggl-" + random UUID), one per account, and kept until invalidated.
package com.google.android.gms.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.common.api.SignInActivity;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

public final class GoogleAuthUtil {

    private static final String TOKEN_KEY_PREFIX = "token:";

    private GoogleAuthUtil() {
    }

    /** Blocks; returns the account's token, making one if it has none. */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (TextUtils.isEmpty(accountName)) {
            throw new GoogleAuthException("BadUsername: no account name given");
        }
        SharedPreferences prefs = SignInActivity.preferences(context);
        String key = TOKEN_KEY_PREFIX + accountName;
        synchronized (GoogleAuthUtil.class) {
            String token = prefs.getString(key, null);
            if (token == null) {
                // The scope is ignored and the token is a local random string here; the real call
                // fetches an OAuth token for the scope and throws IllegalStateException on the
                // main thread.
                token = "ggl-" + UUID.randomUUID();
                prefs.edit().putString(key, token).commit();
            }
            return token;
        }
    }

    /** Forgets the token, so the next getToken for its account makes a new one; null is ignored. */
    public static void invalidateToken(Context context, String token) {
        if (token == null) {
            return;
        }
        SharedPreferences prefs = SignInActivity.preferences(context);
        synchronized (GoogleAuthUtil.class) {
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                if (entry.getKey().startsWith(TOKEN_KEY_PREFIX) && token.equals(entry.getValue())) {
                    prefs.edit().remove(entry.getKey()).commit();
                }
            }
        }
    }
}

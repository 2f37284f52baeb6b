// Stand-in for com.google.android.gms.plus.Account of Google Play services (no registry serves it).
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

/** The Google account the user signed in with. */
public interface Account {

    /** The account's e-mail address, or null when the client is not connected. */
    String getAccountName(GoogleApiClient client);

    /** Forgets the account, so that the next connect asks the user to sign in again. */
    void clearDefaultAccount(GoogleApiClient client);
}

// Stand-in for com.google.android.gms.plus.Plus of Google Play services (no registry serves it).
// The profile is made on the device from the signed-in account (see common.api.SignInActivity): a stable id
// derived from the account name, and no picture.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.SignInActivity;
import com.google.android.gms.plus.model.people.Person;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.UUID;

public final class Plus {

    /** The options of the Plus API; the stand-in has none. */
    public static final class PlusOptions implements Api.ApiOptions {
        private PlusOptions() {
        }
    }

    public static final Api<PlusOptions> API = new Api<PlusOptions>("Plus.API");

    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

    public static final Account AccountApi = new Account() {
        @Override
        public String getAccountName(GoogleApiClient client) {
            return client.isConnected() ? SignInActivity.getAccountName(client.getContext()) : null;
        }

        @Override
        public void clearDefaultAccount(GoogleApiClient client) {
            SignInActivity.clearAccountName(client.getContext());
        }
    };

    public static final People PeopleApi = new People() {
        @Override
        public Person getCurrentPerson(GoogleApiClient client) {
            String accountName = AccountApi.getAccountName(client);
            if (accountName == null) {
                return null;
            }
            UUID uuid = UUID.nameUUIDFromBytes(accountName.toLowerCase(Locale.US).getBytes(Charset.forName("UTF-8")));
            // Here the id comes from an MD5 name UUID of the lower-cased account (top 64 bits,
            // sign bit cleared), so it is stable per account; the real API gives the Google+
            // profile id.
            final String id = Long.toString(uuid.getMostSignificantBits() & Long.MAX_VALUE);
            return new Person() {
                @Override
                public String getId() {
                    return id;
                }

                @Override
                public Image getImage() {
                    return new Image() {
                        @Override
                        public String getUrl() {
                            // Always null here; real profiles give a photo address.
                            return null;
                        }
                    };
                }
            };
        }
    };

    private Plus() {
    }
}

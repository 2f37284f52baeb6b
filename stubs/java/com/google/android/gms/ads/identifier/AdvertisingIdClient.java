// Stand-in for com.google.android.gms.ads.identifier.AdvertisingIdClient of Google Play services (no registry
// serves it). The advertising id is made on the device (a random UUID) and kept; ad tracking is not limited.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.SignInActivity;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    private static final String KEY_ADVERTISING_ID = "advertisingId";

    /** The advertising id and whether the user limited ad tracking. */
    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException, IllegalStateException,
            GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        SharedPreferences prefs = SignInActivity.preferences(context);
        synchronized (AdvertisingIdClient.class) {
            String id = prefs.getString(KEY_ADVERTISING_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_ADVERTISING_ID, id).commit();
            }
            // Tracking is never limited and the id is a kept random UUID here; the real client
            // reads both from Google Play services and throws IllegalStateException on the main
            // thread.
            return new Info(id, false);
        }
    }
}

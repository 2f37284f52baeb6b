// Stand-in for com.apsalar.sdk.Apsalar of the Apsalar analytics SDK (no registry serves it):
// it logs (android.util.Log) what it is given instead of sending it to Apsalar.
package com.apsalar.sdk;

import android.content.Context;
import android.util.Log;

public class Apsalar {

    private static final String TAG = "Apsalar";

    public static void setFBAppId(String fbAppId) {
        Log.i(TAG, "Facebook app id " + fbAppId);
    }

    /**
     * The secret is neither used nor logged here, and no session is opened. The real SDK starts a
     * session with Apsalar from the key and secret.
     */
    public static void startSession(Context ctx, String apiKey, String secret) {
        Log.i(TAG, "session started for " + ctx.getPackageName() + " with API key " + apiKey);
    }

    public static void unregisterApsalarReceiver() {
        Log.i(TAG, "receiver unregistered");
    }

    /** Logs the event with its arguments, which are key/value pairs. */
    public static void event(String name, Object... keyValuePairs) {
        StringBuilder text = new StringBuilder("event ").append(name).append(" {");
        for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
            text.append(' ').append(keyValuePairs[i]).append('=').append(keyValuePairs[i + 1]);
        }
        if (keyValuePairs.length % 2 != 0) {
            text.append(' ').append(keyValuePairs[keyValuePairs.length - 1]);
        }
        Log.i(TAG, text.append(" }").toString());
    }
}

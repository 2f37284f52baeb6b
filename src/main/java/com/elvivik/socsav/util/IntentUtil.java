/*
 * Reads a String extra from an Intent, returning null instead of throwing when unparcelling the
 * extras fails with BadParcelableException.
 */
package com.elvivik.socsav.util;

import android.content.Intent;
import android.os.BadParcelableException;
import android.util.Log;

public class IntentUtil {

    private IntentUtil() {}

    public static String getStringExtra(Intent intent, String key) {
        String stringValue = null;

        try {
            stringValue = intent.getStringExtra(key);
        }
        catch (BadParcelableException e) {
            // The failure is only logged as a warning, and the method falls through to return
            // null.
            Log.w("Acme IntentUtil", "Failed to retrieve String extra \"" + key + "\" due to BadParcelableException. " +
                                       e.getLocalizedMessage());
        }

        return stringValue;
    }

}

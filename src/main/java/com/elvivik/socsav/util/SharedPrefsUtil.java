/*
 * Wraps one private SharedPreferences file, with string and boolean getters and setters keyed by
 * the public constants. Every write goes through commit, so it reaches storage before the call
 * returns.
 */
package com.elvivik.socsav.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persistent login state kept across restarts: login type, tokens and ids, the barcode number,
 * the first-time-login flag and the last accomplishments check. It uses its own file, so
 * clearSharedPrefs() at logout leaves the default preferences (developer environment) and the
 * tutorial flags alone.
 */
public class SharedPrefsUtil {

    private static final String PREFS_NAME = "socsavLoginPrefs";

    /** "TGT", "FB" or "GGL". */
    public static final String LOGIN_TYPE_KEY = "loginType";
    public static final String TGT_AUTH_TOKEN = "tgtAuthToken";
    public static final String TGT_USER_ID = "tgtUserId";
    public static final String FB_USER_ID = "fbUserId";
    public static final String GOOGLE_AUTH_TOKEN = "googleAuthToken";
    public static final String GOOGLE_USER_ID = "googleUserId";
    public static final String BARCODE_NUMBER_KEY = "barcodeNumber";
    public static final String IS_FIRST_TIME_LOGIN_KEY = "isFirstTimeLogin";
    /** ISO-8601 time of the last accomplishments check. */
    public static final String LAST_ACCOMPLISHMENTS_STRING = "lastAccomplishments";

    private final SharedPreferences prefs;

    public SharedPrefsUtil(Context context) {
        // MODE_PRIVATE keeps the file to this app, and every instance opens the same file by name,
        // so separate instances see each other's writes.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the key has no value.
     */
    public String getStringFromSharedPrefs(String key) {
        return prefs.getString(key, null);
    }

    /**
     * A null value removes the key.
     */
    public void addStringToSharedPrefs(String key, String value) {
        // commit writes synchronously on the calling thread, and its boolean result is ignored, so
        // a failed write goes unreported.
        prefs.edit().putString(key, value).commit();
    }

    /**
     * Returns false when the key has no value.
     */
    public boolean getBooleanFromSharedPrefs(String key) {
        // A missing key and a stored false read the same, so an unset IS_FIRST_TIME_LOGIN_KEY
        // comes back as false.
        return prefs.getBoolean(key, false);
    }

    public void addBooleanToSharedPrefs(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    /**
     * Removes every value of this file (called at logout).
     */
    public void clearSharedPrefs() {
        // clear empties only this file, including the login type, tokens and ids.
        prefs.edit().clear().commit();
    }
}

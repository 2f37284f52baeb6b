/*
 * Static JSON read helper that returns null, instead of the empty or text-coerced value optString
 * gives, when a key is absent or holds JSON null, so callers can tell missing from empty.
 */
package com.lanvenix.uberutils.json;

import org.json.JSONObject;

/**
 * JSON helpers.
 */
public final class JSONUtils {

    private JSONUtils() {
    }

    /**
     * Like {@link JSONObject#optString(String)}, but null when the key is missing or holds JSON
     * null. Other values are returned in their text form.
     */
    public static String optJSONString(JSONObject json, String key) {
        // isNull is true both for a key that is absent and for one holding JSON null, so a single
        // test covers both.
        if (json == null || json.isNull(key)) {
            return null;
        }
        return json.optString(key);
    }
}

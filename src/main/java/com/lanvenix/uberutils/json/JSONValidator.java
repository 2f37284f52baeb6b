/*
 * Wraps the org.json getters so callers read typed values without exceptions, and sends each
 * absent or mistyped key through isPresent and wrongType into one shared error list. Problems with
 * required keys pass through addKeyError, which keeps only the first message per key by way of
 * keysInError, so isValid turns false as soon as anything is recorded. reportedCount marks how
 * much of that list logErrorMessage has already sent, so repeated calls log only the new errors.
 * clear resets all three pieces of state together and must be called before the instance is reused
 * for another object.
 */
package com.lanvenix.uberutils.json;

import com.lanvenix.uberutils.UberLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads values out of JSON objects without throwing, and collects the problems found.
 * <p/>
 * Each getter returns the value of the key, or the default (null, 0, false, or the one given)
 * when the object is null, the key is missing, holds JSON null or holds a value of the wrong
 * type. For a required key each of these is recorded as an error, at most one per key; for an
 * optional key a wrong type is only logged as a warning. Values are coerced as
 * {@link JSONObject} does: numbers and "true"/"false" from strings, and any value to a string.
 * <p/>
 * The object is valid while no error is recorded. {@link #logErrorMessage()} reports the errors
 * recorded since its last call, together in one log entry; {@link #clear()} starts over, so one
 * validator can be reused for each element of an array.
 */
public class JSONValidator {

    private final String logTag;
    /**
     * Messages in the order they were recorded; addErrorMessage appends here directly and skips
     * the one-per-key check.
     */
    private final List<String> errorMessages = new ArrayList<String>();
    /**
     * Keys that already have a recorded error; a second report of a missing or mistyped value for
     * the same required key adds nothing.
     */
    private final Set<String> keysInError = new HashSet<String>();
    /**
     * Index into errorMessages of the first message not yet logged; it stays between 0 and the
     * list's size, because the list only grows until clear resets both.
     */
    private int reportedCount = 0;

    public JSONValidator(String logTag) {
        this.logTag = logTag;
    }

    /**
     * Records a message tied to no key, so it is never deduplicated and always makes the object
     * invalid.
     */
    public void addErrorMessage(String message) {
        errorMessages.add(message);
    }

    public boolean isValid() {
        return errorMessages.isEmpty();
    }

    /**
     * Logs the errors recorded since the last call as one error entry; nothing when there are
     * none.
     */
    public void logErrorMessage() {
        // Example: with three messages and reportedCount 1, messages 1 and 2 are joined with "; ",
        // reportedCount becomes 3, and a second call right after logs nothing.
        if (reportedCount < errorMessages.size()) {
            final StringBuilder message = new StringBuilder("JSON validation failed: ");
            for (int i = reportedCount; i < errorMessages.size(); i++) {
                if (i > reportedCount) {
                    message.append("; ");
                }
                message.append(errorMessages.get(i));
            }
            reportedCount = errorMessages.size();
            UberLog.e(logTag, message.toString());
        }
    }

    public void clear() {
        errorMessages.clear();
        keysInError.clear();
        reportedCount = 0;
    }

    public String getJsonString(JSONObject json, String key, boolean required) {
        return getJsonString(json, key, null, required);
    }

    public String getJsonString(JSONObject json, String key, String defaultValue, boolean required) {
        // A missing or null key skips the getter entirely, so only a present value can reach the
        // type check and its catch.
        if (isPresent(json, key, required)) {
            try {
                return json.getString(key);
            } catch (JSONException e) {
                wrongType(json, key, "a string", required);
            }
        }
        return defaultValue;
    }

    public JSONObject getJsonObject(JSONObject json, String key, boolean required) {
        if (isPresent(json, key, required)) {
            try {
                return json.getJSONObject(key);
            } catch (JSONException e) {
                wrongType(json, key, "an object", required);
            }
        }
        return null;
    }

    public JSONArray getJsonArray(JSONObject json, String key, boolean required) {
        if (isPresent(json, key, required)) {
            try {
                return json.getJSONArray(key);
            } catch (JSONException e) {
                wrongType(json, key, "an array", required);
            }
        }
        return null;
    }

    public int getJsonInt(JSONObject json, String key, boolean required) {
        return getJsonInt(json, key, 0, required);
    }

    public int getJsonInt(JSONObject json, String key, int defaultValue, boolean required) {
        if (isPresent(json, key, required)) {
            try {
                return json.getInt(key);
            } catch (JSONException e) {
                wrongType(json, key, "an int", required);
            }
        }
        return defaultValue;
    }

    public long getJsonLong(JSONObject json, String key, boolean required) {
        if (isPresent(json, key, required)) {
            try {
                return json.getLong(key);
            } catch (JSONException e) {
                wrongType(json, key, "a long", required);
            }
        }
        // This getter has no overload taking a default, so an absent or mistyped long always reads
        // as 0 and cannot be told apart from a real 0.
        return 0L;
    }

    public double getJsonDouble(JSONObject json, String key, boolean required) {
        if (isPresent(json, key, required)) {
            try {
                return json.getDouble(key);
            } catch (JSONException e) {
                wrongType(json, key, "a number", required);
            }
        }
        // NaN marks a missing number (FriendLeaderboardAdapter shows a dash for it).
        return Double.NaN;
    }

    public boolean getJsonBoolean(JSONObject json, String key, boolean required) {
        return getJsonBoolean(json, key, false, required);
    }

    public boolean getJsonBoolean(JSONObject json, String key, boolean defaultValue, boolean required) {
        if (isPresent(json, key, required)) {
            try {
                return json.getBoolean(key);
            } catch (JSONException e) {
                wrongType(json, key, "a boolean", required);
            }
        }
        return defaultValue;
    }

    /**
     * True when the key holds a value other than JSON null; otherwise a required key is recorded
     * as missing.
     */
    private boolean isPresent(JSONObject json, String key, boolean required) {
        // isNull is true for an absent key as well as for JSON null, so this one check covers both
        // cases.
        if (json != null && !json.isNull(key)) {
            return true;
        }
        if (required) {
            // A null object gets its own wording, so the log shows that the parent object was
            // absent and not only the key.
            addKeyError(key, json == null
                    ? String.format("Missing required key '%s' (no JSON object)", key)
                    : String.format("Missing required key '%s'", key));
        }
        return false;
    }

    private void wrongType(JSONObject json, String key, String expected, boolean required) {
        // json is non-null here because wrongType is only reached after isPresent returned true;
        // the offending value is put into the message.
        final String message = String.format("Key '%s' is not %s: %s", key, expected, json.opt(key));
        if (required) {
            addKeyError(key, message);
        } else {
            // A problem with an optional key never affects isValid; the caller still receives the
            // default.
            UberLog.w(logTag, message);
        }
    }

    private void addKeyError(String key, String message) {
        // Set.add returns false for a key already in the set, so only the first problem per key is
        // kept; reading the required key "id" twice from a null object records one message.
        if (keysInError.add(key)) {
            errorMessages.add(message);
        }
    }
}

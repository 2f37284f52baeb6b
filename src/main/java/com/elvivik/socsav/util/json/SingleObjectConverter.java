/*
 * Reads response data whose root must be a JSON array of zero or one objects. It turns that into a
 * single T through the subclass's convertSingleObject. A root that cannot be parsed as an array,
 * an array with more than one element, and an object the validator rejects each end in an
 * exception. An empty array gives null.
 */
package com.elvivik.socsav.util.json;

import com.elvivik.socsav.util.LogTagUtil;
import com.lanvenix.http.cache.Data;
import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.converter.JSONArrayConverter;
import com.lanvenix.uberutils.UberLog;
import com.lanvenix.uberutils.json.JSONValidator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Converts a JSON array of zero or one objects to an object of type T.*/
public abstract class SingleObjectConverter<T> implements IDataConverter<T> {

    private final String logTag = LogTagUtil.getLogTag(this.getClass());

    /**
     * Final, so subclasses supply only convertSingleObject and cannot bypass the size checks.
     */
    @Override
    public final T convert(Data data) throws Exception {

        final T converted;

        JSONArray jsonArray = null;
        // The parse error is only logged here; the null check that follows turns it into the
        // exception the caller sees.
        try {
            jsonArray = JSONArrayConverter.instance.convert(data);
        } catch (JSONException e) {
            UberLog.e(logTag, "Error parsing root JSON array: %s", e.getMessage(), e);
        }

        if (jsonArray == null) {
            throw new IllegalArgumentException("Error parsing root element as a JSON array. Check to be sure " +
                        "the root element is a JSON array.");
        }

        // The array size picks the outcome: 0 gives null, 1 converts that element, and 2 or more
        // throws.
        switch (jsonArray.length()) {
            case 0:
                converted = null;
                break;
            case 1:
                JSONValidator jsonValidator = new JSONValidator(logTag);
                // getJSONObject throws JSONException if the single element is not an object, and
                // that exception propagates unchanged.
                converted = convertSingleObject(jsonArray.getJSONObject(0), jsonValidator);
                if (!jsonValidator.isValid()) {
                    jsonValidator.logErrorMessage();
                    throw new IllegalStateException("Error parsing JSON object");
                }
                break;
            default:
                throw new IllegalStateException("JSON response should never return more than one JSON object");
        }

        return converted;
    }

    /**
     * Records problems on the given validator to make convert throw after the call.
     */
    protected abstract T convertSingleObject(JSONObject jsonObject, JSONValidator jsonValidator) throws JSONException;
}

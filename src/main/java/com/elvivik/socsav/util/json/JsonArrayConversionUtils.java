/*
 * Maps each element of a JSONArray through a caller-supplied JsonObjectConverter and collects the
 * results into a list. One validator is shared across the loop. It is checked after each element
 * to decide whether the result is kept, and cleared before the next element.
 */
package com.elvivik.socsav.util.json;

import com.lanvenix.uberutils.json.JSONValidator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonArrayConversionUtils {

    /** Converts a JSONArray into a list of objects. Convenience method for converting JSONArrays using the provided
     * JsonObjectConverter. Invalid elements are omitted from the list. */
    public static <T> List<T> convertJsonArray(final JSONArray jsonArray,
                                               final JsonObjectConverter<T> objectConverter,
                                               final String LOG_TAG) throws JSONException {
        final List<T> converted;

        // A null array gives a null list rather than an empty one.
        if (jsonArray == null) {
            converted = null;
        } else {
            // One validator serves all elements; it is cleared at the end of each pass.
            final JSONValidator jsonValidator = new JSONValidator(LOG_TAG);
            final int numElements = jsonArray.length();
            converted = new ArrayList<T>(numElements);

            for (int i=0; i<numElements; i++) {
                // This lies outside the try block, so an element that is not a JSONObject throws
                // here and aborts the whole conversion instead of being skipped.
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                T object = null;
                // Any exception from the converter becomes an error message, so a bad element is
                // dropped without stopping the loop.
                try {
                    object = objectConverter.convert(jsonObject, jsonValidator);
                } catch (Exception e) {
                    jsonValidator.addErrorMessage(String.format("Exception while converting: %s", e));
                }
                // A converter may return null without recording an error; that null is added to
                // the list as is.
                if (jsonValidator.isValid()) {
                    converted.add(object);
                } else {
                    jsonValidator.logErrorMessage();
                }
                // Without this, one failed element would leave the validator invalid and every
                // later element would be dropped too. For example, with three elements where the
                // second fails, the result holds two items.
                jsonValidator.clear();
            }
        }

        return converted;
    }

    /** Interface to be used with #convertJsonArray. */
    public interface JsonObjectConverter<T> {
        public T convert(JSONObject jsonObject, JSONValidator jsonValidator) throws JSONException;
    }
}

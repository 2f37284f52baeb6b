/*
 * Turns response data that holds a JSON array into a list of T by handing each array element to
 * the subclass's convertSingleObject. The array is first parsed with the library array converter,
 * and the per-element loop is delegated to JsonArrayConversionUtils. Elements that fail are logged
 * and dropped there. Only a failure to get an array at all reaches this class's own validator and
 * ends in an exception.
 */
package com.elvivik.socsav.util.json;

import com.elvivik.socsav.util.LogTagUtil;
import com.lanvenix.http.cache.Data;
import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.converter.JSONArrayConverter;
import com.lanvenix.uberutils.json.JSONValidator;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts a JSON array to a list of objects. Extending classes must implement convertSingleObject.
 *
 */
public abstract class ArrayConverter<T> implements IDataConverter<List<T>> {

    /**
     * Derived from the runtime class, so each subclass logs under its own tag.
     */
    protected final String LOG_TAG = LogTagUtil.getLogTag(this.getClass());

    @Override
    public List<T> convert(Data data) throws Exception {

        final JSONValidator jsonValidator = new JSONValidator(LOG_TAG);
        final List<T> converted;

        final JSONArray jsonArray = JSONArrayConverter.instance.convert(data);
        if (jsonArray == null) {
            jsonValidator.addErrorMessage("Could not convert JSON Array");
            converted = null;
        } else {
            // The anonymous converter's jsonValidator parameter hides the outer one: elements are
            // checked against the utility's own per-element validator, so element errors never
            // mark the outer validator invalid.
            converted = JsonArrayConversionUtils.convertJsonArray(jsonArray,
                new JsonArrayConversionUtils.JsonObjectConverter<T>() {
                    @Override
                    public T convert(JSONObject jsonObject, JSONValidator jsonValidator) throws JSONException {
                        return convertSingleObject(jsonObject, jsonValidator);
                    }
                }, LOG_TAG);
        }
        // Only the missing-array error recorded above can reach this check.
        if (!jsonValidator.isValid()) {
            jsonValidator.logErrorMessage();
            throw new IllegalStateException("Error parsing JSON array");
        }

        return converted;
    }

    /**
     * Records problems on the given validator to have the element dropped; a thrown JSONException
     * has the same effect.
     */
    protected abstract T convertSingleObject(JSONObject jsonObject, JSONValidator jsonValidator) throws JSONException;
}

/*
 * Reads the whole body as text through the shared TextConverter, so the data's encoding applies
 * and the reader is closed before org.json parses the string.
 */
package com.lanvenix.http.converter;

import com.lanvenix.http.cache.Data;

import org.json.JSONArray;

/**
 * Parses the response body as a JSON array; throws JSONException when it is not one.
 */
public final class JSONArrayConverter implements IDataConverter<JSONArray> {

    public static final JSONArrayConverter instance = new JSONArrayConverter();

    private JSONArrayConverter() {
    }

    @Override
    public JSONArray convert(Data data) throws Exception {
        return new JSONArray(TextConverter.instance.convert(data));
    }
}

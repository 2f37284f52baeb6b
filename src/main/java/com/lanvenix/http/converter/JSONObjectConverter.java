/*
 * Reads the whole body as text through the shared TextConverter, then hands the string to
 * org.json's JSONObject parser. The data's encoding applies, and the stream is closed before
 * parsing.
 */
package com.lanvenix.http.converter;

import com.lanvenix.http.cache.Data;

import org.json.JSONObject;

/**
 * Parses the response body as a JSON object; throws JSONException when it is not one.
 */
public final class JSONObjectConverter implements IDataConverter<JSONObject> {

    public static final JSONObjectConverter instance = new JSONObjectConverter();

    private JSONObjectConverter() {
    }

    @Override
    public JSONObject convert(Data data) throws Exception {
        return new JSONObject(TextConverter.instance.convert(data));
    }
}

/*
 * Parses a single JSON object reply into a news items result. The model constructor checks the
 * fields against the supplied validator.
 */
package com.elvivik.socsav.json;

import com.elvivik.socsav.model.NewsItemsResult;
import com.elvivik.socsav.util.json.SingleObjectConverter;
import com.lanvenix.uberutils.json.JSONValidator;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsItemsResultConverter extends SingleObjectConverter<NewsItemsResult> {

    /**
     * Stateless singleton; the private constructor keeps this the only instance.
     */
    public static final NewsItemsResultConverter INSTANCE = new NewsItemsResultConverter();

    private NewsItemsResultConverter() {}

    @Override
    protected NewsItemsResult convertSingleObject(JSONObject jsonObject, JSONValidator jsonValidator)
			throws JSONException {
		return new NewsItemsResult(jsonObject, jsonValidator);
	}

}

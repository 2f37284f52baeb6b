/*
 * Parses a single JSON object reply into the user's offers result. Field problems are recorded in
 * the given validator.
 */
package com.elvivik.socsav.json;

import com.elvivik.socsav.model.MyOffersResult;
import com.elvivik.socsav.util.json.SingleObjectConverter;
import com.lanvenix.uberutils.json.JSONValidator;

import org.json.JSONException;
import org.json.JSONObject;

public class MyOffersResultConverter extends SingleObjectConverter<MyOffersResult> {

	/**
	 * Stateless singleton; the private constructor keeps this the only instance.
	 */
	public static final MyOffersResultConverter INSTANCE = new MyOffersResultConverter();
	
	private MyOffersResultConverter() {
		// Do Nothing
	}
	
	protected MyOffersResult convertSingleObject(JSONObject jsonObject, JSONValidator jsonValidator) throws JSONException {
        return new MyOffersResult(jsonObject, jsonValidator);
	}
}

/*
 * Parses a single JSON object reply into friend details. The model constructor reports problems to
 * the given validator.
 */
package com.elvivik.socsav.json;

import com.elvivik.socsav.model.FriendDetails;
import com.elvivik.socsav.util.json.SingleObjectConverter;
import com.lanvenix.uberutils.json.JSONValidator;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendDetailsConverter extends SingleObjectConverter<FriendDetails> {

	/**
	 * Stateless singleton; the private constructor keeps this the only instance.
	 */
	public static final FriendDetailsConverter INSTANCE = new FriendDetailsConverter();

	private FriendDetailsConverter() {
		// Do Nothing
	}
	
	protected FriendDetails convertSingleObject(JSONObject jsonObject, JSONValidator jsonValidator) throws JSONException {
        return new FriendDetails(jsonObject, jsonValidator);
	}
}

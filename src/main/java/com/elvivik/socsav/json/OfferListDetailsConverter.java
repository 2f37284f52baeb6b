/*
 * Parses a single JSON object reply into offer list details. The model constructor reports any
 * problems to the given validator.
 */
package com.elvivik.socsav.json;

import com.elvivik.socsav.model.OfferListDetails;
import com.elvivik.socsav.util.json.SingleObjectConverter;
import com.lanvenix.uberutils.json.JSONValidator;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferListDetailsConverter extends SingleObjectConverter<OfferListDetails> {

	/**
	 * Stateless singleton; the private constructor keeps this the only instance.
	 */
	public static final OfferListDetailsConverter INSTANCE = new OfferListDetailsConverter();

	private OfferListDetailsConverter() {
		// Do Nothing
	}

	protected OfferListDetails convertSingleObject(JSONObject jsonObject, JSONValidator jsonValidator) throws JSONException {
        return new OfferListDetails(jsonObject, jsonValidator);
	}
}

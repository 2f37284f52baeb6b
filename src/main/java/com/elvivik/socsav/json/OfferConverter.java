/*
 * Parses a single JSON object reply into one offer. Field checks go through the supplied
 * validator.
 */
package com.elvivik.socsav.json;

import com.elvivik.socsav.model.Offer;
import com.elvivik.socsav.util.json.SingleObjectConverter;
import com.lanvenix.uberutils.json.JSONValidator;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferConverter extends SingleObjectConverter<Offer> {

	/**
	 * Stateless singleton; the private constructor keeps this the only instance.
	 */
	public static final OfferConverter INSTANCE = new OfferConverter();

	private OfferConverter() {
		
	}
	
	@Override
	protected Offer convertSingleObject(JSONObject jsonObject, JSONValidator jsonValidator) throws JSONException {
        return new Offer(jsonObject, jsonValidator);
	}

}

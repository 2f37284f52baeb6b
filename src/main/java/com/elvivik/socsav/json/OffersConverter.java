/*
 * Array converter that turns each element of an offers array into an Offer, built from that
 * element and the validator.
 */
package com.elvivik.socsav.json;

import com.elvivik.socsav.model.Offer;
import com.lanvenix.uberutils.json.JSONValidator;

import org.json.JSONException;
import org.json.JSONObject;

public class OffersConverter extends AOffersResultsConverter {

	/**
	 * Stateless singleton shared by loaders such as SponsoredOfferLoader; the private constructor
	 * keeps it the only instance.
	 */
	public static final OffersConverter INSTANCE = new OffersConverter();

	private OffersConverter() {
		// Do Nothing
	}

	@Override
	protected Offer convertSingleObject(final JSONObject offerJson, final JSONValidator jsonValidator) throws JSONException {
		return new Offer(offerJson, jsonValidator);
	}

}

/*
 * Converts a JSON array reply into offer lists. Each element object becomes one OfferList.
 */
package com.elvivik.socsav.json;

import com.elvivik.socsav.model.OfferList;
import com.elvivik.socsav.util.json.ArrayConverter;
import com.lanvenix.uberutils.json.JSONValidator;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferListsConverter extends ArrayConverter<OfferList> {

    /**
     * Stateless singleton; the private constructor keeps this the only instance.
     */
    public static final OfferListsConverter INSTANCE = new OfferListsConverter();

    private OfferListsConverter() {
        //Do Nothing
    }

	@Override
	protected OfferList convertSingleObject(JSONObject jsonObject, JSONValidator jsonValidator) throws JSONException {
        return new OfferList(jsonObject, jsonValidator);
	}
}

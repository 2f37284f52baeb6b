/*
 * Parses the reply's root object into an expired offers result. A null root adds a validator error
 * and returns null instead of building the model.
 */
package com.elvivik.socsav.json;

import com.elvivik.socsav.model.ExpiredOffersResult;
import com.elvivik.socsav.util.json.SingleObjectConverter;
import com.lanvenix.uberutils.json.JSONValidator;

import org.json.JSONException;
import org.json.JSONObject;

public class ExpiredOffersResultConverter extends SingleObjectConverter<ExpiredOffersResult> {

    public static final ExpiredOffersResultConverter INSTANCE = new ExpiredOffersResultConverter();

    private ExpiredOffersResultConverter() {}

    @Override
	protected ExpiredOffersResult convertSingleObject(
			JSONObject jsonObject, JSONValidator jsonValidator) throws JSONException {
        ExpiredOffersResult expiredOffersResult = null;
        // Keeps a null object away from the model constructor. The added message is what the
        // caller's validity check reports.
        if (jsonObject == null) {
            jsonValidator.addErrorMessage("Expired Offers - root object is null");
        } else {
            expiredOffersResult = new ExpiredOffersResult(jsonObject, jsonValidator);
        }
        return expiredOffersResult;
	}

}

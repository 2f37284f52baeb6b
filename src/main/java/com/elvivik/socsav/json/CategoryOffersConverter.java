/*
 * Parses a single JSON object reply into a category offers response. The model constructor checks
 * the fields against the supplied validator.
 */
package com.elvivik.socsav.json;

import com.elvivik.socsav.model.CategoryOffersResponse;
import com.elvivik.socsav.util.json.SingleObjectConverter;
import com.lanvenix.uberutils.json.JSONValidator;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryOffersConverter extends SingleObjectConverter<CategoryOffersResponse> {

    /**
     * Stateless singleton; the private constructor keeps this the only instance.
     */
    public static final CategoryOffersConverter INSTANCE = new CategoryOffersConverter();

    private CategoryOffersConverter() {
        // Do Nothing
    }

    @Override
    protected CategoryOffersResponse convertSingleObject(JSONObject json, JSONValidator jsonValidator) throws JSONException {
        return new CategoryOffersResponse(json, jsonValidator);
    }
}

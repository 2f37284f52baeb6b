/*
 * Parses a single JSON object reply into an accomplishments result. The model constructor reads
 * the fields and reports problems to the shared validator.
 */
package com.elvivik.socsav.json;

import com.elvivik.socsav.model.AccomplishmentsResult;
import com.elvivik.socsav.util.json.SingleObjectConverter;
import com.lanvenix.uberutils.json.JSONValidator;

import org.json.JSONException;
import org.json.JSONObject;

public class AccomplishmentsResultConverter extends SingleObjectConverter<AccomplishmentsResult> {

    /**
     * Stateless singleton; the private constructor keeps this the only instance.
     */
    public static final AccomplishmentsResultConverter INSTANCE = new AccomplishmentsResultConverter();

    private AccomplishmentsResultConverter() {
        // Do nothing
    }

    @Override
    protected AccomplishmentsResult convertSingleObject(JSONObject jsonObject, JSONValidator jsonValidator) throws JSONException {
        return new AccomplishmentsResult(jsonObject, jsonValidator);
    }
}

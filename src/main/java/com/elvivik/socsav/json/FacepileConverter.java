/*
 * Parses a single JSON object reply into a facepile model. Field checks go through the supplied
 * validator.
 */
package com.elvivik.socsav.json;

import com.elvivik.socsav.model.Facepile;
import com.elvivik.socsav.util.json.SingleObjectConverter;
import com.lanvenix.uberutils.json.JSONValidator;

import org.json.JSONException;
import org.json.JSONObject;

public class FacepileConverter extends SingleObjectConverter<Facepile> {

    /**
     * Stateless singleton; the private constructor keeps this the only instance.
     */
    public static final FacepileConverter INSTANCE = new FacepileConverter();

    private FacepileConverter() {
        // Do Nothing
    }

    @Override
    protected Facepile convertSingleObject(JSONObject jsonObject, JSONValidator jsonValidator) throws JSONException {
        return new Facepile(jsonObject, jsonValidator);
    }
}

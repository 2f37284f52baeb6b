/*
 * Parses a single JSON object reply into an application status. The model constructor reports any
 * field problems to the supplied validator.
 */
package com.elvivik.socsav.json;

import com.elvivik.socsav.model.ApplicationStatus;
import com.elvivik.socsav.util.json.SingleObjectConverter;
import com.lanvenix.uberutils.json.JSONValidator;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationStatusConverter extends SingleObjectConverter<ApplicationStatus> {

    /**
     * Stateless singleton; the private constructor keeps this the only instance.
     */
    public static final ApplicationStatusConverter INSTANCE = new ApplicationStatusConverter();

    private ApplicationStatusConverter() {
        // Do Nothing
    }

    @Override
    protected ApplicationStatus convertSingleObject(JSONObject jsonObject, JSONValidator jsonValidator) throws JSONException {
        return new ApplicationStatus(jsonObject, jsonValidator);
    }
}

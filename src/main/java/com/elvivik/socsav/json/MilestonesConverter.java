/*
 * Converts a JSON array reply into milestones. The array base class calls convertSingleObject once
 * for each element object.
 */
package com.elvivik.socsav.json;

import com.elvivik.socsav.model.Milestone;
import com.elvivik.socsav.util.json.ArrayConverter;
import com.lanvenix.uberutils.json.JSONValidator;

import org.json.JSONException;
import org.json.JSONObject;

public class MilestonesConverter extends ArrayConverter<Milestone> {

    /**
     * Stateless singleton; the private constructor keeps this the only instance.
     */
    public static final MilestonesConverter INSTANCE = new MilestonesConverter();

    private MilestonesConverter() {
        //Do Nothing
    }
    
    @Override
    protected Milestone convertSingleObject(JSONObject jsonObject,
                                            JSONValidator jsonValidator)
            throws JSONException {
        return new Milestone(jsonObject, jsonValidator);
    }
}

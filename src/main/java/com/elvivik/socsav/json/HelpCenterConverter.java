/*
 * Converts a JSON array reply into help questions. The array base class calls convertSingleObject
 * once for each element.
 */
package com.elvivik.socsav.json;

import com.elvivik.socsav.model.HelpQuestion;
import com.elvivik.socsav.util.json.ArrayConverter;
import com.lanvenix.uberutils.json.JSONValidator;

import org.json.JSONException;
import org.json.JSONObject;

public class HelpCenterConverter extends ArrayConverter<HelpQuestion> {

    /**
     * Stateless singleton; the private constructor keeps this the only instance.
     */
    public static final HelpCenterConverter INSTANCE = new HelpCenterConverter();

    private HelpCenterConverter() {}
    
    @Override
    protected HelpQuestion convertSingleObject(JSONObject jsonObject,
                                               JSONValidator jsonValidator) throws JSONException {
        return new HelpQuestion(jsonObject, jsonValidator);
    }

}

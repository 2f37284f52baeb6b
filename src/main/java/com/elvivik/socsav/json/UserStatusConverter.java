/*
 * Turns one JSON object into a UserStatus by passing it, with the validator, to the UserStatus
 * constructor. The private constructor leaves INSTANCE as the only instance.
 */
package com.elvivik.socsav.json;

import com.elvivik.socsav.model.UserStatus;
import com.elvivik.socsav.util.json.SingleObjectConverter;
import com.lanvenix.uberutils.json.JSONValidator;

import org.json.JSONException;
import org.json.JSONObject;

public class UserStatusConverter extends SingleObjectConverter<UserStatus> {
    public static final UserStatusConverter INSTANCE = new UserStatusConverter();

    private UserStatusConverter() {

    }

    @Override
    protected UserStatus convertSingleObject(JSONObject jsonObject, JSONValidator jsonValidator)
            throws JSONException {
        return new UserStatus(jsonObject, jsonValidator);
    }
}

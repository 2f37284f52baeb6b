/*
 * Parses a notifications reply that arrives as a JSON array whose first element is the root
 * object. Each call creates its own validator, which collects errors while the model is built. If
 * any error was recorded, it is logged and an IllegalStateException is thrown, so callers never
 * receive a partly parsed result.
 */
package com.elvivik.socsav.json;

import com.elvivik.socsav.model.NotificationsResult;
import com.elvivik.socsav.util.LogTagUtil;
import com.lanvenix.http.cache.Data;
import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.converter.JSONArrayConverter;
import com.lanvenix.uberutils.json.JSONValidator;

import org.json.JSONObject;

public class NotificationsResultConverter implements IDataConverter<NotificationsResult> {

    private static final String LOG_TAG = LogTagUtil.getLogTag(NotificationsResultConverter.class);

    public static final NotificationsResultConverter INSTANCE = new NotificationsResultConverter();

    private NotificationsResultConverter() {

    }

    @Override
    public NotificationsResult convert(Data data) throws Exception {
        JSONValidator jsonValidator = new JSONValidator(LOG_TAG);
        // getJSONObject throws a JSONException when the array is empty or its first element is not
        // an object, so such replies fail before any validation.
        JSONObject serverResponse = JSONArrayConverter.instance.convert(data).getJSONObject(0);

        NotificationsResult result = new NotificationsResult(serverResponse, jsonValidator);

        if (!jsonValidator.isValid()) {
            jsonValidator.logErrorMessage();
            throw new IllegalStateException();
        }

        return result;
    }
}

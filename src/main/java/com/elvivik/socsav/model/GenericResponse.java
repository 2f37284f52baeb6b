/*
 * Parses a server reply into an optional updated object, an optional error and optional user
 * metadata. The type of the updated object depends on the IUpdatedObjectConverter passed in, and
 * two singleton converters are provided for Offer and UserStatus. getConverter wraps this into an
 * IDataConverter. That converter turns raw Data into JSON, parses it with a new JSONValidator, and
 * returns the result only if the validator reports no problems; otherwise it logs the validator's
 * errors and throws IllegalStateException.
 */
package com.elvivik.socsav.model;

import com.elvivik.socsav.util.LogTagUtil;
import com.lanvenix.http.cache.Data;
import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.converter.JSONObjectConverter;
import com.lanvenix.uberutils.json.JSONValidator;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericResponse<T> {
    private static final String LOG_TAG = LogTagUtil.getLogTag(GenericResponse.class);

    public static class Json {
        public static final String UPDATED_OBJECT = "updatedObject";
        public static final String ERROR = "error";
        public static final String USER_DATA = "userMetaData";
    }

    /**
     * Holds whatever type T the converter produces, for example a UserStatus, not only offers.
     */
    public final T updatedOffer;
    public final Error error;
    public UserMetaData userData;

    public GenericResponse(JSONObject json, JSONValidator jsonValidator, IUpdatedObjectConverter<T> updatedObjectConverter) throws JSONException {
        // The literal key is the same as Json.UPDATED_OBJECT. When it is missing, the converter is
        // not called and the field is null.
        JSONObject updatedOfferJson = json.optJSONObject("updatedObject");
        this.updatedOffer = (updatedOfferJson != null) ? updatedObjectConverter.parseUpdatedObject(updatedOfferJson, jsonValidator) : null;
        
        JSONObject errorJson = json.optJSONObject("error");
        this.error = (errorJson != null) ? new Error(errorJson) : null;

        // userData is only assigned when this object is present, so it otherwise stays null.
        JSONObject userDataJson = jsonValidator.getJsonObject(json, Json.USER_DATA, false);
        if(userDataJson != null) {
            userData = UserMetaData.parseJson(userDataJson, jsonValidator);
        }
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
    
    public static interface IUpdatedObjectConverter<T> {
        public T parseUpdatedObject(JSONObject json, JSONValidator jsonValidator) throws JSONException;
    }
    
    public static class UpdatedOfferConverter implements IUpdatedObjectConverter<Offer> {
        public static final UpdatedOfferConverter INSTANCE = new UpdatedOfferConverter();
        private UpdatedOfferConverter() { }
        @Override
        public Offer parseUpdatedObject(JSONObject json, JSONValidator jsonValidator) throws JSONException {
            return new Offer(json, jsonValidator);
        }
    }

    public static class UpdatedUserStatusConverter implements IUpdatedObjectConverter<UserStatus> {
        public static final UpdatedUserStatusConverter INSTANCE = new UpdatedUserStatusConverter();
        private UpdatedUserStatusConverter() { }
        @Override
        public UserStatus parseUpdatedObject(JSONObject json, JSONValidator jsonValidator) throws JSONException {
            return new UserStatus(json, jsonValidator);
        }
    }

    /**
     * Each convert call creates its own JSONValidator, so errors from one reply never affect the
     * next. Checking isValid after construction also catches problems that nested parsers report
     * to the validator without throwing.
     */
    public static <T> IDataConverter<GenericResponse<T>> getConverter(final IUpdatedObjectConverter<T> updatedObjectConverter) {
        return new IDataConverter<GenericResponse<T>>() {
            @Override
            public GenericResponse<T> convert(Data data) throws Exception {
                JSONObject json = JSONObjectConverter.instance.convert(data);
                JSONValidator jsonValidator = new JSONValidator(LOG_TAG);
                GenericResponse<T> result = new GenericResponse<T>(json, jsonValidator, updatedObjectConverter);
                if (jsonValidator.isValid()) {
                    return result;
                } else {
                    jsonValidator.logErrorMessage();
                    throw new IllegalStateException("Error parsing UpdatedOfferResponse");
                }
            }
        };
    }
}

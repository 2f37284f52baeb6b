package com.elvivik.socsav.model;

import com.lanvenix.uberutils.json.JSONUtils;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.json.JSONObject;

/**
 * The optional "error" object of a {@link GenericResponse}. It uses the keys of
 * {@link ErrorResponse}; a missing key leaves its field null. Within this package the name
 * shadows java.lang.Error.
 */
public class Error {

    public final String errorCode;
    public final String errorMessage;

    public Error(JSONObject json) {
        errorCode = JSONUtils.optJSONString(json, ErrorResponse.Json.ERROR_CODE);
        errorMessage = JSONUtils.optJSONString(json, ErrorResponse.Json.ERROR_MESSAGE);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}

package com.elvivik.socsav.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvenix.uberutils.json.JSONValidator;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Error body of a failed sign-in, merge, account or reset call: the server's error code (e.g.
 * "NA1024") and the message shown to the user. Both may be null.
 */
public class ErrorResponse implements Parcelable {

    public static class Json {
        public static final String ERROR_CODE = "errorCode";
        public static final String ERROR_MESSAGE = "errorMessage";
    }

    public final String errorCode;
    public final String errorMessage;

    /**
     * Both keys are optional, because every reader checks them for null.
     */
    public ErrorResponse(JSONObject json, JSONValidator jsonValidator) throws JSONException {
        errorCode = jsonValidator.getJsonString(json, Json.ERROR_CODE, false);
        errorMessage = jsonValidator.getJsonString(json, Json.ERROR_MESSAGE, false);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads in this order.
        dest.writeString(errorCode);
        dest.writeString(errorMessage);
    }

    private ErrorResponse(Parcel in) {
        errorCode = in.readString();
        errorMessage = in.readString();
    }

    public static final Parcelable.Creator<ErrorResponse> CREATOR = new Parcelable.Creator<ErrorResponse>() {
        @Override
        public ErrorResponse createFromParcel(Parcel source) {
            return new ErrorResponse(source);
        }

        @Override
        public ErrorResponse[] newArray(int size) {
            return new ErrorResponse[size];
        }
    };
}

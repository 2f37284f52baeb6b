package com.elvivik.socsav.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvenix.uberutils.json.JSONValidator;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of the resetPassword service: the confirmation text shown once the reset mail is sent.
 */
public class ResetPasswordResponse implements Parcelable {

    public static class Json {
        public static final String RESET_PASSWORD_MESSAGE = "resetPasswordMessage";
    }

    public final String resetPasswordMessage;

    public ResetPasswordResponse(JSONObject json, JSONValidator jsonValidator) throws JSONException {
        resetPasswordMessage = jsonValidator.getJsonString(json, Json.RESET_PASSWORD_MESSAGE, true);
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
        dest.writeString(resetPasswordMessage);
    }

    private ResetPasswordResponse(Parcel in) {
        resetPasswordMessage = in.readString();
    }

    public static final Parcelable.Creator<ResetPasswordResponse> CREATOR = new Parcelable.Creator<ResetPasswordResponse>() {
        @Override
        public ResetPasswordResponse createFromParcel(Parcel source) {
            return new ResetPasswordResponse(source);
        }

        @Override
        public ResetPasswordResponse[] newArray(int size) {
            return new ResetPasswordResponse[size];
        }
    };
}

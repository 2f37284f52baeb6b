package com.elvivik.socsav.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvenix.uberutils.json.JSONValidator;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of the signIn service for a TGT, FB or GGL login: the access token, the user id and
 * whether this is the user's first login.
 */
public class LoginResponse implements Parcelable {

    public static class Json {
        public static final String ACCESS_TOKEN = "access_token";
        public static final String USER_ID = "user_id";
        public static final String FIRST_TIME_LOGIN = "isFirstTimeLogin";
    }

    public final String accessToken;
    public final String userID;
    public final boolean isfirstTimeLogin;

    public LoginResponse(JSONObject json, JSONValidator jsonValidator) throws JSONException {
        accessToken = jsonValidator.getJsonString(json, Json.ACCESS_TOKEN, true);
        userID = jsonValidator.getJsonString(json, Json.USER_ID, true);
        isfirstTimeLogin = jsonValidator.getJsonBoolean(json, Json.FIRST_TIME_LOGIN, false);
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
        // The Parcel constructor reads in this order; the flag travels as a byte.
        dest.writeString(accessToken);
        dest.writeString(userID);
        dest.writeByte((byte) (isfirstTimeLogin ? 1 : 0));
    }

    private LoginResponse(Parcel in) {
        accessToken = in.readString();
        userID = in.readString();
        isfirstTimeLogin = in.readByte() == 1;
    }

    public static final Parcelable.Creator<LoginResponse> CREATOR = new Parcelable.Creator<LoginResponse>() {
        @Override
        public LoginResponse createFromParcel(Parcel source) {
            return new LoginResponse(source);
        }

        @Override
        public LoginResponse[] newArray(int size) {
            return new LoginResponse[size];
        }
    };
}

package com.elvivik.socsav.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvenix.uberutils.json.JSONValidator;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of the signUpTarget service: the access token and user id of the new TGT account.
 * The keys are those of {@link LoginResponse}.
 */
public class SignUpTargetResponse implements Parcelable {

    public static class Json {
        public static final String ACCESS_TOKEN = LoginResponse.Json.ACCESS_TOKEN;
        public static final String USER_ID = LoginResponse.Json.USER_ID;
    }

    public final String accessToken;
    public final String userID;

    public SignUpTargetResponse(JSONObject json, JSONValidator jsonValidator) throws JSONException {
        accessToken = jsonValidator.getJsonString(json, Json.ACCESS_TOKEN, true);
        userID = jsonValidator.getJsonString(json, Json.USER_ID, true);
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
        dest.writeString(accessToken);
        dest.writeString(userID);
    }

    private SignUpTargetResponse(Parcel in) {
        accessToken = in.readString();
        userID = in.readString();
    }

    public static final Parcelable.Creator<SignUpTargetResponse> CREATOR = new Parcelable.Creator<SignUpTargetResponse>() {
        @Override
        public SignUpTargetResponse createFromParcel(Parcel source) {
            return new SignUpTargetResponse(source);
        }

        @Override
        public SignUpTargetResponse[] newArray(int size) {
            return new SignUpTargetResponse[size];
        }
    };
}

/*
 * Carries the app's status texts (the total saved plus a welcome title and detail) and optional
 * user metadata, all parsed from the same JSON object. The three strings are final and travel
 * through a Parcel in a fixed order.
 */
package com.elvivik.socsav.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvenix.uberutils.json.JSONValidator;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.json.JSONObject;

/**
 * Application status metadata: total saved and welcome texts.
 */
public class ApplicationStatus implements Parcelable {

    public static class Json {
        public static final String TOTAL_SAVED = "totalSaved";
        public static final String WELCOME_TITLE = "welcomeTitle";
        public static final String WELCOME_DETAIL = "welcomeDetail";
        public static final String USER_DATA = "userMetaData";
    }

    public final String totalSaved;
    public final String welcomeTitle;
    public final String welcomeDetail;
    /**
     * Not final because it is assigned only when the userMetaData object is present; otherwise it
     * keeps its default null.
     */
    public UserMetaData userData;

    public ApplicationStatus(JSONObject json, JSONValidator jsonValidator) {
        totalSaved = jsonValidator.getJsonString(json, Json.TOTAL_SAVED, true);
        welcomeTitle = jsonValidator.getJsonString(json, Json.WELCOME_TITLE, true);
        welcomeDetail = jsonValidator.getJsonString(json, Json.WELCOME_DETAIL, true);

        JSONObject userDataJson = jsonValidator.getJsonObject(json, Json.USER_DATA, false);
        if (userDataJson != null) {
           userData = UserMetaData.parseJson(userDataJson, jsonValidator);
        }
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
        dest.writeString(totalSaved);
        dest.writeString(welcomeTitle);
        dest.writeString(welcomeDetail);
    }

    private ApplicationStatus(Parcel parcel) {
        totalSaved = parcel.readString();
        welcomeTitle = parcel.readString();
        welcomeDetail = parcel.readString();
    }

    /**
     * Android finds this creator by the name CREATOR and uses it to rebuild instances from a
     * Parcel through the private constructor.
     */
    public static Parcelable.Creator<ApplicationStatus> CREATOR = new Parcelable.Creator<ApplicationStatus>() {
        @Override
        public ApplicationStatus createFromParcel(Parcel source) {
            return new ApplicationStatus(source);
        }

        @Override
        public ApplicationStatus[] newArray(int size) {
            return new ApplicationStatus[size];
        }
    };
}

/*
 * Holds four values read from a JSON object (merge suggestion text and title, a token-updated flag
 * and a refreshed access token) and carries them between Android components as a Parcelable.
 * Values come in through the JSON constructor and go out through writeToParcel. They return
 * through CREATOR, which calls the Parcel constructor, so those two must keep the same field
 * order.
 */
package com.elvivik.socsav.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvenix.uberutils.json.JSONValidator;

import org.json.JSONException;
import org.json.JSONObject;

public class InitEventsResponse implements Parcelable {

    public static class Json {
        public static final String MERGE_SUGGEST_TEXT = "mergeSuggestAlertCopy";
        public static final String MERGE_SUGGEST_TITLE = "mergeSuggestAlertTitle";
        public static final String TOKEN_UPDATED = "isTokenUpdated";
        public static final String REFRESHED_TOKEN = "access_token";
    }

    public final String mergeSuggestText;
    public final String mergeSuggestTitle;
    public final boolean isTokenUpdated;
    public final String refreshedToken;


    /**
     * Each key is read through the shared validator with false as its third argument, and the
     * declared JSONException passes straight to the caller.
     */
    public InitEventsResponse(JSONObject json, JSONValidator validator) throws JSONException {
        mergeSuggestText = validator.getJsonString(json, Json.MERGE_SUGGEST_TEXT, false);
        mergeSuggestTitle = validator.getJsonString(json, Json.MERGE_SUGGEST_TITLE, false);
        isTokenUpdated = validator.getJsonBoolean(json, Json.TOKEN_UPDATED, false);
        refreshedToken = validator.getJsonString(json, Json.REFRESHED_TOKEN, false);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mergeSuggestText);
        dest.writeString(mergeSuggestTitle);
        // The boolean is stored as one byte, 1 for true and 0 for false, and the Parcel
        // constructor treats only 1 as true.
        dest.writeByte((byte) (isTokenUpdated ? 1 : 0));
        dest.writeString(refreshedToken);
    }

    /**
     * Reads in exactly the order writeToParcel wrote: text, title, flag byte, token; reordering
     * either side shifts every later field.
     */
    public InitEventsResponse(Parcel in) {
        this.mergeSuggestText = in.readString();
        this.mergeSuggestTitle = in.readString();
        this.isTokenUpdated = in.readByte() == 1;
        this.refreshedToken = in.readString();
    }

    public static final Parcelable.Creator<InitEventsResponse> CREATOR = new Parcelable.Creator<InitEventsResponse>() {
        @Override
        public InitEventsResponse createFromParcel(Parcel source) {
            return new InitEventsResponse(source);
        }

        @Override
        public InitEventsResponse[] newArray(int size) {
            return new InitEventsResponse[size];
        }
    };
}

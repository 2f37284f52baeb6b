/*
 * Holds the response of an accomplishments request: an optional timestamp from the meta object,
 * the parsed accomplishment list and optional user metadata. The fields are public and mutable,
 * and each starts as null until the JSON constructor finds its key.
 */
package com.elvivik.socsav.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvenix.uberutils.json.JSONValidator;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccomplishmentsResult implements Parcelable {

    public interface Json {
        String META = "meta";
        String TIMESTAMP = "timestamp";
        String ACCOMPLISHMENTS = "accomplishments";
        String USER_DATA = "userMetaData";
    }

    public String timestamp = null;
    public List<Accomplishment> accomplishments = null;
    public UserMetaData userData;

    public static final Creator<AccomplishmentsResult> CREATOR = new Creator<AccomplishmentsResult>() {
        @Override
        public AccomplishmentsResult createFromParcel(Parcel source) {
            return new AccomplishmentsResult(source);
        }

        @Override
        public AccomplishmentsResult[] newArray(int size) {
            return new AccomplishmentsResult[size];
        }
    };


    public AccomplishmentsResult(JSONObject json, JSONValidator jsonValidator) {
        JSONObject meta = jsonValidator.getJsonObject(json, Json.META, false);
        // The timestamp is set only when both meta and its timestamp key are present; otherwise it
        // stays null.
        if (meta != null) {
            String temp = jsonValidator.getJsonString(meta, Json.TIMESTAMP, false);
            if (temp != null) {
                timestamp = temp;
            }
        } else {
            timestamp = null;
        }

        JSONArray accomplishmentsArray = jsonValidator.getJsonArray(json, Json.ACCOMPLISHMENTS, true);
        // Accomplishment.parseJson gives an empty list for a null array, but this field stays null
        // when the key is missing, so callers must handle both null and empty.
        if (accomplishmentsArray != null) {
            accomplishments = Accomplishment.parseJson(accomplishmentsArray);
        }

        JSONObject userDataJson = jsonValidator.getJsonObject(json, Json.USER_DATA, false);
        if (userDataJson != null) {
            userData = UserMetaData.parseJson(userDataJson, jsonValidator);
        }
    }

    private AccomplishmentsResult(Parcel in) {
        timestamp = in.readString();
        accomplishments = in.createTypedArrayList(Accomplishment.CREATOR);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the timestamp, then the list. The private Parcel constructor reads them in that
        // same order.
        dest.writeString(timestamp);
        dest.writeTypedList(accomplishments);
    }
}

/*
 * Extends a news item with a count and a list of accomplishments read from JSON, and appends both
 * after the parent's fields when it is parcelled.
 */
package com.elvivik.socsav.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvenix.uberutils.json.JSONValidator;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclass of news item that has milestones (accomplishments) assigned to it
 */

public class AccomplishmentNewsItem extends NewsItem {

    private static class Json {
        public static final String MILESTONE_ACCOMPLISHMENT_COUNT = "milestoneAccomplishmentCount";
        public static final String MILESTONE_ACCOMPLISHMENTS = "milestoneAccomplishments";
    }

    public static final Parcelable.Creator<AccomplishmentNewsItem> CREATOR = new Parcelable.Creator<AccomplishmentNewsItem>() {
        @Override
        public AccomplishmentNewsItem createFromParcel(Parcel source) {
            return new AccomplishmentNewsItem(source);
        }

        @Override
        public AccomplishmentNewsItem[] newArray(int size) {
            return new AccomplishmentNewsItem[size];
        }
    };

    public final int accomplishmentCount;
    public final List<Accomplishment> accomplishments;

    public AccomplishmentNewsItem(JSONObject json, JSONValidator jsonValidator) throws JSONException {
        super(json, jsonValidator);

        // org.json's getInt throws JSONException when the key is missing or not numeric, so this
        // key is mandatory. The count is kept as sent and is not checked against the size of the
        // list.
        accomplishmentCount = json.getInt(Json.MILESTONE_ACCOMPLISHMENT_COUNT);

        JSONArray accomplishmentsArray = jsonValidator.getJsonArray(json, Json.MILESTONE_ACCOMPLISHMENTS, true);
        // parseJson never returns null, so after JSON parsing accomplishments is at least an empty
        // list.
        accomplishments = Accomplishment.parseJson(accomplishmentsArray);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parent fields go first so the Parcel constructor can call super(in) before it reads the
        // count and then the list.
        super.writeToParcel(dest, flags);
        dest.writeInt(accomplishmentCount);
        dest.writeTypedList(accomplishments);
    }

    private AccomplishmentNewsItem(Parcel in) {
        super(in);
        accomplishmentCount = in.readInt();
        accomplishments = in.createTypedArrayList(Accomplishment.CREATOR);
    }
}

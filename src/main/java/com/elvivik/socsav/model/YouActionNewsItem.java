/*
 * Marks news items of one specific kind while taking all JSON parsing and Parcel handling
 * unchanged from OffersNewsItem.
 */
package com.elvivik.socsav.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvenix.uberutils.json.JSONValidator;

import org.json.JSONException;
import org.json.JSONObject;

public class YouActionNewsItem extends OffersNewsItem {

    public YouActionNewsItem(JSONObject json, JSONValidator jsonValidator) throws JSONException {
        super(json, jsonValidator);
    }

    /*
     * Parcelable implementation
     */

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // No fields are added, so the parcel layout is exactly the superclass's.
        super.writeToParcel(dest, flags);
    }

    protected YouActionNewsItem(Parcel in) {
        super(in);
    }

    /**
     * Own CREATOR so unparceling yields a YouActionNewsItem instead of the superclass type.
     */
    public static final Parcelable.Creator<YouActionNewsItem> CREATOR = new Parcelable.Creator<YouActionNewsItem>() {
        @Override
        public YouActionNewsItem createFromParcel(Parcel source) {
            return new YouActionNewsItem(source);
        }

        @Override
        public YouActionNewsItem[] newArray(int size) {
            return new YouActionNewsItem[size];
        }
    };
}

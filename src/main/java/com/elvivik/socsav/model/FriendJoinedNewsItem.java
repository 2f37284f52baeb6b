/*
 * A NewsItem subtype with no fields of its own: JSON parsing, parceling and describeContents all
 * delegate to NewsItem unchanged. Its own CREATOR and Parcel constructor exist so that
 * unparcelling gives back a FriendJoinedNewsItem and not the base type.
 */
package com.elvivik.socsav.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvenix.uberutils.json.JSONValidator;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendJoinedNewsItem extends NewsItem {

    public FriendJoinedNewsItem(JSONObject json, JSONValidator jsonValidator) throws JSONException {
        super(json, jsonValidator);
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<FriendJoinedNewsItem> CREATOR = new Parcelable.Creator<FriendJoinedNewsItem>() {
        @Override
        public FriendJoinedNewsItem createFromParcel(Parcel source) {
            return new FriendJoinedNewsItem(source);
        }

        @Override
        public FriendJoinedNewsItem[] newArray(int size) {
            return new FriendJoinedNewsItem[size];
        }
    };

    /**
     * Only called from CREATOR. The base class reads all of the parcel's contents.
     */
    protected FriendJoinedNewsItem(Parcel in) {
        super(in);
    }
}

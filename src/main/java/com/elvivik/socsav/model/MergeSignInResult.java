/*
 * Holds the result of a merge sign-in: a user id, an access token and an optional list of merge
 * profiles, read from JSON and passed between components as a Parcelable. The list is parsed
 * through MergeProfile.parseProfiles and parcelled with MergeProfile.CREATOR, so MergeProfile's
 * own parcel format is part of this one.
 */
package com.elvivik.socsav.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvenix.uberutils.json.JSONValidator;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MergeSignInResult implements Parcelable {

    public static interface Json {
        String USER_ID = "user_id";
        String ACCESS_TOKEN = "access_token";
        String MERGE_PROFILES = "mergeProfiles";
    }

    public final String id;
    public final String accessToken;
    public final List<MergeProfile> mergeProfiles;

    public MergeSignInResult(JSONObject json, JSONValidator validator) throws JSONException {
        // The access token is the only value here read with true as the validator's third
        // argument; the id and the profile array pass false.
        accessToken = validator.getJsonString(json, Json.ACCESS_TOKEN, true);
        id = validator.getJsonString(json, Json.USER_ID, false);
        JSONArray mergeProfilesJson = validator.getJsonArray(json, Json.MERGE_PROFILES, false);
        // When the validator returns no array, mergeProfiles stays null rather than an empty list,
        // so readers must check for null.
        if (mergeProfilesJson != null) {
            mergeProfiles = MergeProfile.parseProfiles(mergeProfilesJson, validator);
        } else {
            mergeProfiles = null;
        }
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

    @Override
    public boolean equals(Object obj) {
        return EqualsBuilder.reflectionEquals(this, obj);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }


    /**
     * Reads id, token, then the list, matching writeToParcel; a null list written by
     * writeTypedList comes back as null from createTypedArrayList.
     */
    private MergeSignInResult(Parcel in) {
        id = in.readString();
        accessToken = in.readString();
        mergeProfiles = in.createTypedArrayList(MergeProfile.CREATOR);
    }

    public static final Parcelable.Creator<MergeSignInResult> CREATOR = new Creator<MergeSignInResult>() {
        @Override
        public MergeSignInResult createFromParcel(Parcel source) {
            return new MergeSignInResult(source);
        }

        @Override
        public MergeSignInResult[] newArray(int size) {
            return new MergeSignInResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(accessToken);
        dest.writeTypedList(mergeProfiles);
    }
}

/*
 * Describes one account profile offered for merging: a savings total, spots earned, and the email
 * and account type of both the merged and the logged-in account. Profiles are built from JSON
 * objects, singly through from or in bulk through parseProfiles. They can be passed as
 * Parcelables, and asArray turns a received Parcelable array back into a typed array. Equality,
 * hashing and string output all work by reflection over the instance fields.
 */
package com.elvivik.socsav.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvenix.uberutils.json.JSONValidator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.json.JSONArray;
import org.json.JSONObject;

public class MergeProfile implements Parcelable {

    public static class Json {
        public static final String TOTAL_USER_SAVINGS = "totalUserSavings";
        public static final String SPOTS_EARNED = "spotsEarned";
        public static final String MERGED_EMAIL_ID = "mergedEmailId";
        public static final String MERGED_ACCOUNT_TYPE = "mergeAccountType";
        public static final String LOGGED_IN_ACCOUNT_TYPE = "loggedInAccountType";
        public static final String LOGGED_IN_EMAIL_ID = "loggedInEmailId";
    }

    public final Double totalUserSavings;
    public final int spotsEarned;
    public final String mergedEmailId;
    public final String mergeAccountType;
    public final String loggedInAccountType;
    public final String loggedInEmailId;

    /**
     * Reads each of the six keys through the validator with false as its third argument, and
     * declares no checked exception.
     */
    public MergeProfile(JSONObject json, JSONValidator validator) {
        totalUserSavings = validator.getJsonDouble(json, Json.TOTAL_USER_SAVINGS, false);
        spotsEarned = validator.getJsonInt(json, Json.SPOTS_EARNED, false);
        mergedEmailId = validator.getJsonString(json, Json.MERGED_EMAIL_ID, false);
        mergeAccountType = validator.getJsonString(json, Json.MERGED_ACCOUNT_TYPE, false);
        loggedInAccountType = validator.getJsonString(json, Json.LOGGED_IN_ACCOUNT_TYPE, false);
        loggedInEmailId = validator.getJsonString(json, Json.LOGGED_IN_EMAIL_ID, false);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields go out in declaration order, double first; the Parcel constructor must read them
        // back in the same order and with the same types.
        dest.writeDouble(totalUserSavings);
        dest.writeInt(spotsEarned);
        dest.writeString(mergedEmailId);
        dest.writeString(mergeAccountType);
        dest.writeString(loggedInAccountType);
        dest.writeString(loggedInEmailId);
    }

    public MergeProfile(Parcel in) {
        this.totalUserSavings = in.readDouble();
        this.spotsEarned = in.readInt();
        this.mergedEmailId = in.readString();
        this.mergeAccountType = in.readString();
        this.loggedInAccountType = in.readString();
        this.loggedInEmailId = in.readString();
    }

    public static final Parcelable.Creator<MergeProfile> CREATOR = new Parcelable.Creator<MergeProfile>() {
        @Override
        public MergeProfile createFromParcel(Parcel source) {
            return new MergeProfile(source);
        }

        @Override
        public MergeProfile[] newArray(int size) {
            return new MergeProfile[size];
        }
    };

    @Override
    public String toString() {
        // The reflection-built output lists every instance field, one per line.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

    @Override
    public boolean equals(Object obj) {
        // Two profiles are equal when all their instance fields are equal by reflection, so adding
        // a field changes equality and hashing together.
        return EqualsBuilder.reflectionEquals(this, obj);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    /**
     * Returns null for a null array, otherwise a list of profiles for the array's object entries.
     * An entry that is not a JSON object is skipped, so an array of three items whose second is a
     * string yields a list of two.
     */
    public static List<MergeProfile> parseProfiles(JSONArray mergeProfilesArray, JSONValidator jsonValidator) {
        List<MergeProfile> profiles = null;
        if (mergeProfilesArray != null) {
            int profileCount = mergeProfilesArray.length();
            profiles = new ArrayList<MergeProfile>(profileCount);
            for (int position = 0; position < profileCount; position++) {
                JSONObject typeJson = mergeProfilesArray.optJSONObject(position);
                if (typeJson != null) {
                    profiles.add(new MergeProfile(typeJson, jsonValidator));
                }
            }
        }
        return profiles;
    }

    /**
     * Casts each element in order; an element of another type throws ClassCastException, and a
     * null element stays null.
     */
    public static MergeProfile[] asArray(Parcelable[] parcelArray) {
        MergeProfile[] types = new MergeProfile[parcelArray.length];
        for (int i = 0; i < parcelArray.length; i++) {
            types[i] = (MergeProfile) parcelArray[i];
        }
        return types;
    }

    public static MergeProfile from(JSONObject typeJson, JSONValidator jsonValidator) {
        // Null JSON gives null rather than a profile.
        return typeJson != null ? new MergeProfile(typeJson, jsonValidator) : null;
    }
}

/*
 * Represents a linked account with its type, email, id, logged-in flag and optional removal texts,
 * built from JSON or rebuilt from a Parcel. parseAccountTypes and from are the JSON entry points,
 * and asArray recasts a Parcelable array into Account elements. equals, hashCode and toString all
 * work field by field through reflection.
 */
package com.elvivik.socsav.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvenix.uberutils.json.JSONUtils;
import com.lanvenix.uberutils.json.JSONValidator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Model class to represent account with offers
 */
public class Account implements Parcelable {

    public static class Json {
        public static final String TYPE = "accountType";
        public static final String EMAIL = "accountEmail";
        public static final String ID  = "accountId";
        public static final String LOGGED_IN_USER = "loggedInUser";
        public static final String REMOVE_ACCOUNT = "removeAccount";
        public static final String REMOVE_TITLE = "removeTitle";
        public static final String REMOVE_COPY = "removeCopy";
    }

    public final String type;
    public final String email;
    public final boolean loggedInUser;
    public final String id;
    public final String removeTitle;
    public final String removeCopy;

    public Account(JSONObject json, JSONValidator jsonValidator) {
        type = jsonValidator.getJsonString(json, Json.TYPE, false);
        email = jsonValidator.getJsonString(json, Json.EMAIL, false);
        id = jsonValidator.getJsonString(json, Json.ID, false);
        loggedInUser = jsonValidator.getJsonBoolean(json, Json.LOGGED_IN_USER, false);

        // The removeAccount block is optional and is read with optJSONObject, so its absence is
        // not reported to the validator and both removal texts become null.
        JSONObject removeAccountJson = json.optJSONObject(Json.REMOVE_ACCOUNT);
        if (removeAccountJson != null) {
           removeTitle = JSONUtils.optJSONString(removeAccountJson, Json.REMOVE_TITLE);
           removeCopy = JSONUtils.optJSONString(removeAccountJson, Json.REMOVE_COPY);
        } else {
            removeTitle = null;
            removeCopy = null;
        }
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

    /**
     * Compares every non-static, non-transient field via reflection, so a newly added field joins
     * equality and hashing automatically.
     */
    @Override
    public boolean equals(Object obj) {
        return EqualsBuilder.reflectionEquals(this, obj);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    /**
     * Returns null, not an empty list, for a null array, and skips entries that are not objects
     * without reporting them. Example: an array holding an object, a string and an object gives a
     * list of two accounts whose capacity was set for three.
     */
    public static List<Account> parseAccountTypes(JSONArray mergeEligibleArray, JSONValidator jsonValidator) {
        List<Account> accountTypes;
        if (mergeEligibleArray == null) {
            accountTypes = null;
        } else {
            int eligibleCount = mergeEligibleArray.length();
            accountTypes = new ArrayList<>(eligibleCount);
            for (int position = 0; position < eligibleCount; ++position) {
                JSONObject typeJson = mergeEligibleArray.optJSONObject(position);
                if (typeJson != null) {
                    accountTypes.add(new Account(typeJson, jsonValidator));
                }
            }
        }
        return accountTypes;
    }

    /**
     * Every element must really be an Account, or the cast throws ClassCastException; a null input
     * array throws NullPointerException.
     */
    public static Account[] asArray(Parcelable[] parcelArray) {
        Account[] types = new Account[parcelArray.length];
        for (int i = 0; i < parcelArray.length; i++) {
            types[i] = (Account) parcelArray[i];
        }

        return types;
    }

    /**
     * Maps a null object to null instead of building an empty account.
     */
    public static Account from(JSONObject typeJson, JSONValidator jsonValidator) {
        return typeJson == null ? null : new Account(typeJson, jsonValidator);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(email);
        dest.writeByte((byte) (loggedInUser ? 1 : 0));
        dest.writeString(id);
        dest.writeString(removeTitle);
        dest.writeString(removeCopy);
    }

    public Account(Parcel in) {
        type = in.readString();
        email = in.readString();
        // Only a byte of exactly 1 reads as true, which matches what writeToParcel writes.
        loggedInUser = in.readByte() == 1;
        id = in.readString();
        removeTitle = in.readString();
        removeCopy = in.readString();
    }

    public static final Creator<Account> CREATOR = new Creator<Account>() {
        @Override
        public Account createFromParcel(Parcel source) {
            return new Account(source);
        }

        @Override
        public Account[] newArray(int size) {
            return new Account[size];
        }
    };
}

/*
 * Builds a friend's profile from a JSON object read through a JSONValidator, and carries it
 * between Android components as a Parcelable. The JSON constructor reads scalar fields, the nested
 * friend and image requests, and the three lists. It then takes the friend id from the last path
 * segment of the friend request URL. The private Parcel constructor must read values in exactly
 * the order writeToParcel writes them, because moving one field on either side shifts every later
 * value. Equality and hashing are reflective, so they also cover the mutable id and offers fields.
 */
package com.elvivik.socsav.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvenix.uberutils.json.JSONUtils;
import com.lanvenix.uberutils.json.JSONValidator;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendDetails implements Parcelable {
    public final String name;
    public final HttpRequest friendRequest;
    public final String totalSaved;
    public final String totalFriends;
    public final String redeemCount;
    public final ImageRequest imageRequest;
    public final String joinedDate;
    /**
     * Not final: it is filled in after parsing by setFriendId, either from the request URL or from
     * the parcel. It stays null when there is no friend request URL.
     */
    public String id;
    public final long startedUsing;
    /**
     * Null, not empty, when the JSON has no mutualFriends array. The offers list follows the same
     * rule.
     */
    public final List<Friend> mutualFriends;
    public List<Offer> offers;
    public final List<Milestone> milestones;

    public static class Json {
        public static final String NAME = "name";
        public static final String FRIEND_REQUEST = "friendRequest";
        public static final String TOTAL_SAVED = "totalSaved";
        public static final String TOTAL_FRIENDS= "totalFriends";
        public static final String REDEEM_COUNT = "redeemCount";
        public static final String IMAGE = "imageRequest";
        public static final String JOINED_DATE = "joinedDate";
        public static final String STARTED_USING= "startedUsing";
        public static final String MUTUAL_FRIENDS = "mutualFriends";
        public static final String OFFERS = "offers";
        public static final String MILESTONES = "milestones";
    }
    /**
     * A JSONException from HttpRequest.from or the list parsers is thrown to the caller. Other
     * problems go to jsonValidator through its getters.
     */
    public FriendDetails(JSONObject json, JSONValidator jsonValidator) throws JSONException {
        this.name = jsonValidator.getJsonString(json, Json.NAME, true);
        this.joinedDate = JSONUtils.optJSONString(json, Json.JOINED_DATE);
        JSONObject friendRequestJson = jsonValidator.getJsonObject(json, Json.FRIEND_REQUEST, true);
        this.friendRequest = HttpRequest.from(friendRequestJson, jsonValidator);

        this.totalSaved = jsonValidator.getJsonString(json, Json.TOTAL_SAVED, false);

        JSONObject imageJson = jsonValidator.getJsonObject(json, Json.IMAGE, true);
        this.imageRequest = ImageRequest.from(imageJson, jsonValidator);

        // optJSONArray returns null when the key is missing or is not an array, so the list parser
        // is skipped and the field is left null.
        JSONArray mutualFriendsJsonArray = json.optJSONArray(Json.MUTUAL_FRIENDS);
        this.mutualFriends = mutualFriendsJsonArray != null ? Friend.parseFriends(mutualFriendsJsonArray, jsonValidator) : null;

        JSONArray offersJsonArray = json.optJSONArray(Json.OFFERS);
        this.offers = offersJsonArray != null ? Offer.parseOffersAsList(offersJsonArray, jsonValidator) : null;

        JSONArray milestonesJsonArray = jsonValidator.getJsonArray(json, Json.MILESTONES, false);
        this.milestones = Milestone.parseMilestonesList(milestonesJsonArray);

        // The friend id is the last path segment of the friend request URL
        String friendUrl = this.friendRequest != null ? this.friendRequest.url : null;
        if (friendUrl != null) {
            // Takes everything after the last slash. For example "a/friends/42" gives "42". A URL
            // with no slash makes lastIndexOf return -1, so the whole URL becomes the id, and a
            // trailing slash gives an empty id.
            setFriendId(friendUrl.substring(friendUrl.lastIndexOf("/")+1,friendUrl.length()));
        }
        this.redeemCount = jsonValidator.getJsonString(json, Json.REDEEM_COUNT, false);
        this.totalFriends = jsonValidator.getJsonString(json, Json.TOTAL_FRIENDS, false);
        this.startedUsing = jsonValidator.getJsonLong(json, Json.STARTED_USING, false);
    }


    @Override
    public boolean equals(Object obj) {
        return EqualsBuilder.reflectionEquals(this, obj);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getFriendId() {
        return id;
    }

    public void setFriendId(String id) {
        this.id = id;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeParcelable(this.friendRequest, flags);
        dest.writeString(this.totalSaved);
        dest.writeParcelable(this.imageRequest, flags);
        // writeTypedList records a null list as a null marker, and createTypedArrayList in the
        // Parcel constructor turns that back into null, so missing lists stay null after a round
        // trip.
        dest.writeTypedList(this.mutualFriends);
        dest.writeTypedList(this.offers);
        dest.writeTypedList(this.milestones);
        dest.writeString(this.joinedDate);
        // The id is written through its getter and read back through setFriendId, in the same slot
        // between joinedDate and redeemCount.
        dest.writeString(this.getFriendId());
        dest.writeString(this.redeemCount);
        dest.writeString(this.totalFriends);
        dest.writeLong(this.startedUsing);
    }

    public static final Creator<FriendDetails> CREATOR = new Creator<FriendDetails>() {
        @Override
        public FriendDetails createFromParcel(Parcel source) {
            return new FriendDetails(source);
        }

        @Override
        public FriendDetails[] newArray(int size) {
            return new FriendDetails[size];
        }
    };

    /**
     * Reached only through CREATOR. Each read mirrors a write in writeToParcel, in the same order,
     * and both must change together.
     */
    private FriendDetails(Parcel in) {
        this.name = in.readString();
        this.friendRequest = in.readParcelable(HttpRequest.class.getClassLoader());
        this.totalSaved = in.readString();
        this.imageRequest = in.readParcelable(ImageRequest.class.getClassLoader());
        this.mutualFriends = in.createTypedArrayList(Friend.CREATOR);
        this.offers = in.createTypedArrayList(Offer.CREATOR);
        this.milestones = in.createTypedArrayList(Milestone.CREATOR);
        this.joinedDate = in.readString();
        this.setFriendId(in.readString());
        this.redeemCount = in.readString();
        this.totalFriends = in.readString();
        this.startedUsing = in.readLong();

    }
}

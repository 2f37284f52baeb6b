/*
 * Holds a group of friends: a total count, the parsed friends and optional user metadata, read
 * from JSON or a Parcel. The count comes from a nested "meta" object, while the friends come from
 * the top-level array through Friend.parseFriends, so the count and the list size can differ.
 * writeToParcel writes friends, count and userData in the order the private constructor reads them
 * back.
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

public class Facepile implements Parcelable {
	public static final Creator<Facepile> CREATOR = new Creator<Facepile>() {
		@Override
		public Facepile createFromParcel(Parcel source) {
			return new Facepile(source);
		}

		@Override
		public Facepile[] newArray(int size) {
			return new Facepile[size];
		}
	};

	public static class Json {
		public static final String META = "meta";
		public static final String COUNT = "count";
		public static final String FRIENDS = "friends";
		public static final String USER_DATA = "userMetaData";
	}

	public UserMetaData userData;
	public final List<Friend> friends;
	public final int count;

	public Facepile(JSONObject json, JSONValidator jsonValidator) throws JSONException {

		JSONObject metaObject = jsonValidator.getJsonObject(json, Json.META, true);

		// Without a meta object the count falls back to 0.
		count = (metaObject != null) ? jsonValidator.getJsonInt(metaObject, Json.COUNT, true) : 0;

		JSONArray friendsJson = jsonValidator.getJsonArray(json, Json.FRIENDS, true);
		// A missing array gives a null list, because parseFriends returns null for null input; a
		// failing friend throws out of this constructor.
		friends = Friend.parseFriends(friendsJson, jsonValidator);

		JSONObject userDataJson = jsonValidator.getJsonObject(json, Json.USER_DATA, false);
		// userData stays null when the object is absent.
		if (userDataJson != null) {
			userData = UserMetaData.parseJson(userDataJson, jsonValidator);
		}
	}

	@Override
	public String toString() {
		// Prints only the count and, when a list exists, its size, not each friend.
		ToStringBuilder builder = new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE);
		builder.append("count", count);

		if (friends != null) {
			builder.append("friendsCount", friends.size());
		}
		return builder.toString();
	}

	@Override
	public boolean equals(Object o) {
		// Compares every field by reflection, including the friends list and userData.
		return EqualsBuilder.reflectionEquals(this, o);
	}

	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order must match the Parcel constructor: friends, count, then userData.
		dest.writeTypedList(friends);
		dest.writeInt(count);
		dest.writeParcelable(userData, flags);
	}

	private Facepile(Parcel in) {
		friends = in.createTypedArrayList(Friend.CREATOR);
		count = in.readInt();
		// userData may be null, and writeParcelable and readParcelable carry a null through the
		// round trip.
		userData = in.readParcelable(UserMetaData.class.getClassLoader());
	}
}

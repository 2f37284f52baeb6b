/*
 * Represents a friend shown as a Publisher, with a name, an image request, a request for the
 * friend, a savings amount and an ID. From JSON, the request comes from "friendRequest" or, when
 * that is missing, from "publisherRequest", and the ID is cut from the end of that request's URL.
 * A second constructor makes a friend with only a name and savings. Parceling writes name, image,
 * request, ID and savings in the order the private constructor reads them, and getPublisherRequest
 * answers with the friend request.
 */
package com.elvivik.socsav.model;

import android.os.Parcel;

import com.lanvenix.uberutils.json.JSONValidator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Friend implements Publisher {
	public static final Creator<Friend> CREATOR = new Creator<Friend>() {
		@Override
		public Friend createFromParcel(Parcel in) {
			return new Friend(in);
		}

		@Override
		public Friend[] newArray(int size) {
			return new Friend[size];
		}
	};

	public static class Json {
		public static final String NAME = "name";
		public static final String IMAGE = "imageRequest";
		public static final String PUBLISHER_REQUEST = "publisherRequest";
		public static final String FRIEND_REQUEST = "friendRequest"; 
		public static final String TYPE = "type";
		public static final String SAVING = "friendSaving";
		public static final String ID = "id";
	}

	private final String name;

	private final ImageRequest imageRequest;

	// Read from "friendRequest", or from "publisherRequest" when that is missing.
	public final HttpRequest friendRequest;

	// Friend's savings.
	private double savings;

	// Friend's ID, taken from the last path segment of the friend request URL.
	private String id;


	public Friend(JSONObject json, JSONValidator jsonValidator) throws JSONException {
		this.name = jsonValidator.getJsonString(json, Json.NAME, true);

		final JSONObject imageJson = jsonValidator.getJsonObject(json, Json.IMAGE, false);
		// ImageRequest.from is called even when the image object is missing.
		this.imageRequest = ImageRequest.from(imageJson, jsonValidator);

		// Falls back to the publisher request when there is no friend request.
		final JSONObject friendRequestJson = jsonValidator.getJsonObject(json, Json.FRIEND_REQUEST, false);
		if (friendRequestJson != null) {
			this.friendRequest = HttpRequest.from(friendRequestJson, jsonValidator);
		}
		else {
			// HttpRequest.from receives null here when neither request key is present.
			final JSONObject publiserRF = jsonValidator.getJsonObject(json, Json.PUBLISHER_REQUEST, false);
			this.friendRequest = HttpRequest.from(publiserRF, jsonValidator);
		}

		// The ID is set only when both the request and its URL exist; otherwise id stays null.
		if(friendRequest != null){
			String url = friendRequest.url;
			if(url != null) {
				// Takes the text after the last slash: "a/b/42" gives "42". With no slash,
				// lastIndexOf returns -1 and the whole URL is used; a trailing slash gives an
				// empty string.
				String id = url.substring(url.lastIndexOf('/') + 1, url.length());
				setFriendId(id);
			}
		}

		// Savings are read last, after the request and ID.
		savings = jsonValidator.getJsonDouble(json, Json.SAVING, false);
	}

	/**
	 * Creates a friend with only a name and savings; it has no image, request or ID.
	 */
	public Friend(String name, double friendSaving) {
		this.name = name;
		savings = friendSaving;
		this.imageRequest = null;
		this.friendRequest = null ;
		setFriendId(null);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public ImageRequest getImageRequest() {
		return imageRequest;
	}

	@Override
	public HttpRequest getPublisherRequest() {
		// Answers the Publisher contract with the friend request, which may have come from either
		// JSON key.
		return friendRequest;
	}

	@Override
	public String toString() {
		// Prints every field, including the private ID and savings, by reflection.
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

	@Override
	public boolean equals(Object o) {
		// Equality covers all fields, so two friends with the same name but different savings are
		// unequal.
		return EqualsBuilder.reflectionEquals(this, o);
	}

	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}

	/**
	 * Returns null rather than an empty list for a null array. Any element that is not an object,
	 * or that throws while converting, aborts the whole list.
	 */
	public static List<Friend> parseFriends(JSONArray jsonArray, JSONValidator jsonValidator) throws JSONException {
		List<Friend> friends = null;
		if (jsonArray != null) {
			friends = new ArrayList<Friend>(jsonArray.length());
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonFriend = jsonArray.getJSONObject(i);
				Friend friend = new Friend(jsonFriend, jsonValidator);
				friends.add(friend);
			}
		}
		return friends;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeParcelable(imageRequest, flags);
		dest.writeParcelable(friendRequest, flags);
		// ID and savings are written through their getters, in the same order the Parcel
		// constructor restores them through setters.
		dest.writeString(getFriendId());
	    dest.writeDouble(getFriendSavings());
	}

	private Friend(Parcel parcel) {
		name = parcel.readString();
		imageRequest = parcel.readParcelable(ImageRequest.class.getClassLoader());
		friendRequest = parcel.readParcelable(HttpRequest.class.getClassLoader());
		// Restored through the setter, after name and both requests, to follow the write order.
		setFriendId(parcel.readString());
		setFriendSaving(parcel.readDouble());
	}

	public String getFriendId() {
		return id;
	}

	public void setFriendId(String id) {
		this.id = id;
	}
	
	public double getFriendSavings(){
		return savings;
	}
	
	public void setFriendSaving(double saving){
		savings = saving;
	}
	
}

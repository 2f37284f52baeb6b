/*
 * Describes the social activity attached to an item: a count, a verb, one friend, a list of
 * friends and a fallback image. The JSON constructor reads each optional key through the validator
 * and falls back to 0, an empty verb or null. The Parcel constructor restores the five fields in
 * the order writeToParcel stores them, and getImageRequest picks which image to show, preferring
 * the friend's picture.
 */
package com.elvivik.socsav.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvenix.uberutils.json.JSONValidator;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialContext implements Parcelable {

	private final ImageRequest imageRequest; 
	public final int count;
	public final String verb;
	public final Friend friend; 
	public final List<Friend> diggedFriends;

	//****************************************Equals****************************************

	@Override
	public boolean equals(Object o) {
		// Reflection equality compares all five fields, including the private imageRequest and the
		// friend list.
		return EqualsBuilder.reflectionEquals(this, o);
	}

	//*****************************************Hash Code****************************************

	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}

	//****************************************Image Request From This or Friend****************************************

	public ImageRequest getImageRequest() {
		// The friend's image is used only when a friend exists and has an image. Otherwise the
		// context's own image is returned, and that may be null too; for example, a friend with no
		// image yields imageRequest.
		return (friend != null && friend.getImageRequest() != null) ? friend.getImageRequest() : imageRequest;
	}

	//****************************************JSON Parsing****************************************

	public interface Json {
		String IMAGE_REQUEST = "imageRequest";
		String COUNT = "count";
		String VERB = "verb";
		String FRIEND = "friend";
		String DIGGED_FRIENDS = "diggedFriends";
	}

	//****************************************Constructors****************************************

	public SocialContext(JSONObject jObj, JSONValidator jsonValidator) throws JSONException{	    
		JSONObject imageRequestObj = jsonValidator.getJsonObject(jObj, Json.IMAGE_REQUEST, false);
		imageRequest = (imageRequestObj != null) ? new ImageRequest(imageRequestObj, jsonValidator) : null;
		// A missing count defaults to 0 and a missing verb to an empty string, so neither field is
		// null after JSON parsing.
		count = jsonValidator.getJsonInt(jObj, Json.COUNT, 0, false);
		verb = jsonValidator.getJsonString(jObj, Json.VERB, "", false);
		JSONObject friendObj = jObj.optJSONObject(Json.FRIEND);
		friend = (friendObj != null) ? new Friend(friendObj, jsonValidator) : null;
		JSONArray diggedFriendsArray = jsonValidator.getJsonArray(jObj, Json.DIGGED_FRIENDS, false);
		// A missing diggedFriends key leaves the list null rather than empty.
		diggedFriends = (diggedFriendsArray != null) ? Friend.parseFriends(diggedFriendsArray, jsonValidator) : null;
	}

	//****************************************Parcelable****************************************

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(imageRequest, flags);
		dest.writeInt(count);
		dest.writeString(verb);
		dest.writeParcelable(friend, flags);
		// diggedFriends may be null. writeTypedList records that, and createTypedArrayList returns
		// null again on read.
		dest.writeTypedList(diggedFriends);
	}

	public static final Creator<SocialContext> CREATOR = new Creator<SocialContext>() {
		@Override
		public SocialContext createFromParcel(Parcel source) {
			return new SocialContext(source);
		}

		@Override
		public SocialContext[] newArray(int size) {
			return new SocialContext[size];
		}
	};

	//**************************************** Parcel Constructor ****************************************

	public SocialContext(Parcel parcel) {
		imageRequest = parcel.readParcelable(ImageRequest.class.getClassLoader());
		count = parcel.readInt();
		verb = parcel.readString();
		friend = parcel.readParcelable(Friend.class.getClassLoader());
		diggedFriends = parcel.createTypedArrayList(Friend.CREATOR);
	}
}

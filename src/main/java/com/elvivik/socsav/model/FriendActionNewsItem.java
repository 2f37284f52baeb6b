/*
 * Represents a news-feed item produced by a friend's action, with no fields of its own: JSON
 * parsing, parceling and describeContents all go to OffersNewsItem. Its CREATOR lets a Parcel
 * rebuild the item as this subclass rather than the parent type.
 */
package com.elvivik.socsav.model;

import android.os.Parcel;

import com.lanvenix.uberutils.json.JSONValidator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item in the news feed that results from a friend's actions.
 */
public class FriendActionNewsItem extends OffersNewsItem {
	public static final Creator<FriendActionNewsItem> CREATOR = new Creator<FriendActionNewsItem>() {
		@Override
		public FriendActionNewsItem createFromParcel(Parcel source) {
			return new FriendActionNewsItem(source);
		}

		@Override
		public FriendActionNewsItem[] newArray(int size) {
			return new FriendActionNewsItem[size];
		}
	};

	public FriendActionNewsItem(JSONObject json, JSONValidator jsonValidator) throws JSONException {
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

	/**
	 * Protected, so a further subclass can chain its own Parcel restore through this constructor.
	 */
	protected FriendActionNewsItem(Parcel in) {
		super(in);
	}
}

/*
 * Holds a user's expired offers together with the request that clears them all, read from JSON or
 * a Parcel. A null JSON object records an error on the caller's validator and leaves both final
 * fields null. The clear request sits two levels deep, under "actions" and then "clear", and if
 * either level is missing an error is logged and the request stays null. User metadata is read
 * only when the offers array is present, and the Parcel form carries the offers and the clear
 * request.
 */
package com.elvivik.socsav.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.elvivik.socsav.util.LogTagUtil;
import com.lanvenix.uberutils.UberLog;
import com.lanvenix.uberutils.json.JSONValidator;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpiredOffersResult implements Parcelable {
	/**
	 * Tag for the error log lines about missing actions or clear objects.
	 */
	private static final String LOG_TAG = LogTagUtil.getLogTag(ExpiredOffersResult.class);

	public interface Json {
		public static final String ACTIONS = "actions";
		public static final String CLEAR = "clear";
		public static final String OFFERS = "offers";
		public static final String USER_DATA = "userMetaData";
	}

	public static final Creator<ExpiredOffersResult> CREATOR = new Creator<ExpiredOffersResult>() {
		@Override
		public ExpiredOffersResult createFromParcel(Parcel source) {
			return new ExpiredOffersResult(source);
		}

		@Override
		public ExpiredOffersResult[] newArray(int size) {
			return new ExpiredOffersResult[size];
		}
	};

	// The expired offers.
	public final List<Offer> expiredOffers;

	// The request to clear all expired offers.
	public final HttpRequest clearRequest;

	/**
	 * Stays null when there is no offers array or no "userMetaData" object.
	 */
	public UserMetaData userData;

	public ExpiredOffersResult(JSONObject json, JSONValidator jsonValidator) throws JSONException {
		if (json == null) {
			// Final fields must be assigned on every path before an early return, hence the
			// explicit nulls.
			expiredOffers = null;
			clearRequest = null;
			jsonValidator.addErrorMessage("Expired Offers JSON is null");
			return;
		}

		// A missing actions object is logged here but is not recorded as an error on the
		// validator.
		JSONObject actionsJson = jsonValidator.getJsonObject(json, Json.ACTIONS, false);
		if (actionsJson == null) {
			UberLog.e(LOG_TAG, "Expired Offers - Actions object is missing");
			clearRequest = null;
		}
		else {
			JSONObject clearJson = jsonValidator.getJsonObject(actionsJson, Json.CLEAR, false);
			if (clearJson == null) {
				UberLog.e(LOG_TAG, "Expired Offers - Clear object is missing");
				clearRequest = null;
			}
			else {
				clearRequest = HttpRequest.from(clearJson, jsonValidator);
			}
		}

		JSONArray offersJsonArray = jsonValidator.getJsonArray(json, Json.OFFERS, true);
		if (offersJsonArray == null) {
			expiredOffers = null;
		}
		else {
			// Each array element is converted by Offer's list parser, using the caller's
			// validator.
			expiredOffers = Offer.parseOffersAsList(offersJsonArray, jsonValidator);

			// This lookup runs only inside the offers branch, so a response without offers never
			// fills userData, even when that object exists.
			JSONObject userDataJson = jsonValidator.getJsonObject(json, Json.USER_DATA, false);
			if (userDataJson != null) {
				userData = UserMetaData.parseJson(userDataJson, jsonValidator);
			}
		}
	}

	@Override
	public boolean equals(Object o) {
		// Compares every field by reflection, so equality also depends on the equals methods of
		// Offer, HttpRequest and UserMetaData.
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
		// Order must match the Parcel constructor: the offers first, then the clear request.
		dest.writeTypedList(expiredOffers);
		dest.writeParcelable(clearRequest, flags);
	}

	private ExpiredOffersResult(Parcel in) {
		expiredOffers = in.createTypedArrayList(Offer.CREATOR);
		clearRequest = in.readParcelable(HttpRequest.class.getClassLoader());
	}
}

/*
 * Parses an offers response on top of OffersResult, whose constructor runs first. The constructor
 * then strips null and empty-slot entries from offers while keeping their count, and reads the
 * optional user metadata and online redeem URL. makeMeta supplies a MyOffersMeta that holds the
 * facebook link and legal copy. A new instance starts out stale, and setStale changes that. Parcel
 * writing and reading add these fields after the base class's fields, in the same order.
 */
package com.elvivik.socsav.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvenix.uberutils.json.JSONValidator;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MyOffersResult extends OffersResult<MyOffersResult.MyOffersMeta> {

	public UserMetaData userData;
	public final int emptySlotCount;
	/**
	 * True for each instance built from JSON; a parcel round trip keeps whatever value was set.
	 */
	private boolean isStale = true;
	public final String redeemUrl;

	public boolean isStale()
	{
		return isStale;
	}

	public void setStale(boolean newState)
	{
		isStale = newState;
	}

	// null entries and empty slots are removed from the offers and counted
	private int countAndRemoveEmptySlots()
	{
		int emptySlots = 0;
		if (offers != null)
		{
			// For offers [A, null, empty slot, B] this returns 2 and leaves [A, B], and with no
			// offers list it returns 0. Removal goes through the iterator, since removing during a
			// for-each loop would throw ConcurrentModificationException.
			Iterator<Offer> offerIterator = offers.iterator();
			while (offerIterator.hasNext())
			{
				Offer offer = offerIterator.next();
				if (offer == null || offer.isEmptySlot)
				{
					emptySlots++;
					offerIterator.remove();
				}
			}
		}
		return emptySlots;
	}

	@Override
	protected MyOffersMeta makeMeta(JSONObject json, JSONValidator jsonValidator) throws JSONException
	{
		return new MyOffersMeta(json, jsonValidator);
	}

	public static class MyOffersMeta implements OffersResult.Meta
	{
		public final String facebookUrl;
		public final String legalCopy;

		protected MyOffersMeta(JSONObject json, JSONValidator jsonValidator)
		{
			final String facebookUrlLocal;
			// facebookUrl stays null when the response has no facebookInfo object.
			final JSONObject facebookInfoJson = jsonValidator.getJsonObject(json, Json.FACEBOOK_INFO, false);
			if (facebookInfoJson != null)
			{
				facebookUrlLocal = jsonValidator.getJsonString(facebookInfoJson, Json.FACEBOOK_URL, true);
			}
			else
			{
				facebookUrlLocal = null;
			}
			this.facebookUrl = facebookUrlLocal;
			this.legalCopy = jsonValidator.getJsonString(json, Json.LEGAL_COPY, true);
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			// The order must match the Parcel constructor: facebookUrl, then legalCopy.
			dest.writeString(facebookUrl);
			dest.writeString(legalCopy);
		}

		protected MyOffersMeta(Parcel in)
		{
			this.facebookUrl = in.readString();
			this.legalCopy = in.readString();
		}

		public static final Creator<MyOffersMeta> CREATOR = new Creator<MyOffersMeta>()
		{
			@Override
			public MyOffersMeta createFromParcel(Parcel source)
			{
				return new MyOffersMeta(source);
			}

			@Override
			public MyOffersMeta[] newArray(int size)
			{
				return new MyOffersMeta[size];
			}
		};
	}

	public MyOffersResult(JSONObject json, JSONValidator jsonValidator) throws JSONException
	{
		super(json, jsonValidator);
		// Must follow super, because it works on the offers field held by the base class.
		emptySlotCount = countAndRemoveEmptySlots();
		// userData stays null when the response has no userMetaData object.
		JSONObject userDataJson = jsonValidator.getJsonObject(json, Json.USER_DATA, false);
		if (userDataJson != null)
		{
			userData = UserMetaData.parseJson(userDataJson, jsonValidator);
		}
		redeemUrl = jsonValidator.getJsonString(json, Json.ONLINE_REDEEM_URL, false);
	}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(emptySlotCount);
        // These fields follow the base class's fields and must keep the order the Parcel
        // constructor reads them in. isStale goes out as one byte, 1 for true.
        dest.writeByte((byte) (isStale ? 1 : 0));
        dest.writeParcelable(userData, 0);
        dest.writeString(redeemUrl);
    }

    public MyOffersResult(Parcel in) {
        super(in);
        emptySlotCount = in.readInt();
        isStale = in.readByte() == 1;
        userData = in.readParcelable(UserMetaData.class.getClassLoader());
        redeemUrl = in.readString();
    }

    public static final Parcelable.Creator<MyOffersResult> CREATOR = new Parcelable.Creator<MyOffersResult>() {
        @Override
        public MyOffersResult createFromParcel(Parcel source) {
            return new MyOffersResult(source);
        }

        @Override
        public MyOffersResult[] newArray(int size) {
            return new MyOffersResult[size];
        }
    };

	/**
	 * Key names read from the response JSON.
	 */
	public interface Json
	{
		String LEGAL_COPY = "legalCopy";
		String USER_DATA = "userMetaData";
		String FACEBOOK_INFO = "facebookInfo";
		String FACEBOOK_URL = "facebookURL";
		String ONLINE_REDEEM_URL = "onlineRedeemURL";
	}
}

/*
 * A news item carrying a list of offers and an offer count, parsed from JSON or restored from a
 * Parcel after the NewsItem fields.
 */
package com.elvivik.socsav.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvenix.uberutils.json.JSONValidator;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OffersNewsItem extends NewsItem {
    public final List<Offer> offers;
    public final int offerCount;

    public OffersNewsItem(JSONObject json, JSONValidator jsonValidator) throws JSONException {
        super(json, jsonValidator);

        JSONArray offersArray = jsonValidator.getJsonArray(json, Json.OFFERS, false);
        // offers stays null when the "offers" array is absent, and the count lookup below then
        // receives 0 as its extra int argument; with three parsed offers it receives 3.
        offers = (offersArray != null ? Offer.parseOffersAsList(offersArray, jsonValidator) : null);
        offerCount = jsonValidator.getJsonInt(json, Json.OFFER_COUNT, offers != null ? offers.size() : 0, false);
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    /**
     * The count is written before the offers, and OffersNewsItem(Parcel) reads them back in that
     * order after super(in).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(offerCount);
        dest.writeTypedList(offers);
    }

    public static final Parcelable.Creator<OffersNewsItem> CREATOR = new Parcelable.Creator<OffersNewsItem>() {
        @Override
        public OffersNewsItem createFromParcel(Parcel source) {
            return new OffersNewsItem(source);
        }

        @Override
        public OffersNewsItem[] newArray(int size) {
            return new OffersNewsItem[size];
        }
    };

    public static class Json {
        public static final String OFFER_COUNT = "offerCount";
        public static final String OFFERS = "offers";
    }

    protected OffersNewsItem(Parcel in) {
        super(in);
        this.offerCount = in.readInt();
        this.offers = in.createTypedArrayList(Offer.CREATOR);
    }
}

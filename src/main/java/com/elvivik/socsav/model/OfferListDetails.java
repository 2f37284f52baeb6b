/*
 * Wraps an offer list with its offers, sponsoring brand and an optional Facebook URL, built either
 * from one JSON object or from a Parcel. The OfferList part is parsed from the same top-level JSON
 * object, so the list's own keys sit beside "offers" and "sponsoringBrand". writeToParcel and
 * OfferListDetails(Parcel) share one fixed field order.
 */
package com.elvivik.socsav.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvenix.uberutils.json.JSONUtils;
import com.lanvenix.uberutils.json.JSONValidator;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferListDetails implements Parcelable {
    public OfferList offerList = null;
    public List<Offer> offers;
    public String facebookURL;
    public Brand sponsoringBrand;

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

    /**
     * Reads in the order writeToParcel writes: offer list, brand, typed offer list, then the URL.
     */
    public OfferListDetails(Parcel parcel) {
        offerList = parcel.readParcelable(OfferList.class.getClassLoader());
        sponsoringBrand = parcel.readParcelable(Brand.class.getClassLoader());
        offers = parcel.createTypedArrayList(Offer.CREATOR);
        facebookURL = parcel.readString();
    }

    public OfferListDetails(JSONObject json, JSONValidator jsonValidator) throws JSONException {
        offerList = new OfferList(json, jsonValidator);

        JSONArray offersJson = jsonValidator.getJsonArray(json, Json.OFFERS, false);
        offers = Offer.parseOffersAsList(offersJson, jsonValidator);

        JSONObject sponsorJson = jsonValidator.getJsonObject(json, Json.SPONSOR, false);
        sponsoringBrand = Brand.from(sponsorJson, jsonValidator);

        // optJSONObject returns null when the key is missing or is not an object, so facebookURL
        // becomes null in either case instead of throwing.
        JSONObject facebookInfoJson = json.optJSONObject(Json.FACEBOOK_INFO);
        facebookURL = (facebookInfoJson != null ? JSONUtils.optJSONString(facebookInfoJson, Json.FACEBOOK_URL) : null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any change to this order needs the same change in OfferListDetails(Parcel), since the fields
     * are read back by position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(offerList, flags);
        dest.writeParcelable(sponsoringBrand, flags);
        dest.writeTypedList(offers);
        dest.writeString(facebookURL);
    }

    /**
     * Reflection compares all four fields, so the nested offer list and the offers are compared
     * through their own equals.
     */
    @Override
    public boolean equals(Object o) {
        return EqualsBuilder.reflectionEquals(this, o);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    public static final Creator<OfferListDetails> CREATOR = new Creator<OfferListDetails>() {
        @Override
        public OfferListDetails createFromParcel(Parcel source) {
            return new OfferListDetails(source);
        }

        @Override
        public OfferListDetails[] newArray(int size) {
            return new OfferListDetails[size];
        }
    };

    public static class Json {
        public static final String OFFERS = "offers";
        public static final String SPONSOR = "sponsoringBrand";
        public static final String FACEBOOK_INFO = "facebookInfo";
        public static final String FACEBOOK_URL = "facebookURL";
    }
}

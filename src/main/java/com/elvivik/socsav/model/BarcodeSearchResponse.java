/*
 * Parses a barcode lookup result: the scanned item's id, whether an offer exists for it, the
 * item's offers and, when no offer exists, suggested offers. The itemDetails key may hold either
 * an array of offers or a single offer object. The constructor tries the array form first and
 * falls back to getOfferAsList for the object form. All four fields are parcelled in declaration
 * order and read back by the Parcel constructor.
 */
package com.elvivik.socsav.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.elvivik.socsav.util.LogTagUtil;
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

public class BarcodeSearchResponse implements Parcelable {

    public static class Json {
        public static final String ITEM_ID = "itemId";
        public static final String OFFER_EXISTS = "offerExists";
        public static final String SUGGESTED_OFFERS = "suggestedOffers";
        public static final String ITEM_DETAILS = "itemDetails";
    }

    private static final String LOG_TAG = LogTagUtil.getLogTag(BarcodeSearchResponse.class);

    public final String itemId;
    public final boolean offerExists;
    public List<Offer> offers;
    public List<Offer> suggestedOffers;

    public BarcodeSearchResponse(JSONObject json, JSONValidator jsonValidator) throws JSONException {
        itemId = jsonValidator.getJsonString(json, Json.ITEM_ID, false);
        offerExists = jsonValidator.getJsonBoolean(json, Json.OFFER_EXISTS, false, false);

        // Array form: the whole list is built by Offer.parseOffersAsList using the caller's
        // validator.
        JSONArray offersJson = jsonValidator.getJsonArray(json, Json.ITEM_DETAILS, false);
        if (offersJson != null) {
            offers = Offer.parseOffersAsList(offersJson, jsonValidator);
        }

        // Object form, tried only when no array was read. It uses a fresh validator, so problems
        // found here, including a missing itemDetails object, are not added to the caller's
        // validator.
        if (offersJson == null) {
            JSONObject itemDetailsJson = jsonValidator.getJsonObject(json, Json.ITEM_DETAILS, false);

            JSONValidator validator = new JSONValidator(LOG_TAG);
            offers = getOfferAsList(itemDetailsJson, validator);
        }

        // Suggested offers are read only when offerExists is false. When it is true,
        // suggestedOffers stays null even if the key is present.
        if (!offerExists) {
            JSONArray suggestedOffersJson = jsonValidator.getJsonArray(json, Json.SUGGESTED_OFFERS, false);
            if (suggestedOffersJson != null) {
                suggestedOffers = Offer.parseOffersAsList(suggestedOffersJson, jsonValidator);
            }
        }
    }

    /**
     * Gives null for a null object; otherwise a list holding at most one offer. The offer is kept
     * only if its own validator reports no errors, and otherwise it is dropped and those errors
     * are logged.
     */
    private static List<Offer> getOfferAsList(JSONObject itemDetailsJson, JSONValidator jsonValidator) throws JSONException {
        List<Offer> itemDetails;
        if (itemDetailsJson == null) {
            itemDetails = null;
            jsonValidator.addErrorMessage("null offers object");
        } else {
            itemDetails = new ArrayList<>(itemDetailsJson.length());
            JSONValidator validator = new JSONValidator(LOG_TAG);
            Offer offer = new Offer(itemDetailsJson, validator);
            if (validator.isValid()) {
                itemDetails.add(offer);
            } else {
                validator.logErrorMessage();
            }
            validator.clear();
        }
        return itemDetails;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

    @Override
    public boolean equals(Object obj) {
        return EqualsBuilder.reflectionEquals(this, obj);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    /**
     * Maps a null object to null; otherwise any JSONException from parsing reaches the caller.
     */
    public static BarcodeSearchResponse from(JSONObject scanJson, JSONValidator jsonValidator) throws JSONException {
        return scanJson == null ? null : new BarcodeSearchResponse(scanJson, jsonValidator);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(itemId);
        dest.writeByte((byte) (offerExists ? 1 : 0));
        // writeTypedList accepts null and the matching createTypedArrayList returns null for it,
        // so a list that was null before parcelling is null again afterwards.
        dest.writeTypedList(offers);
        dest.writeTypedList(suggestedOffers);
    }

    public BarcodeSearchResponse(Parcel parcel) {
        itemId = parcel.readString();
        offerExists = parcel.readByte() == 1;
        offers = parcel.createTypedArrayList(Offer.CREATOR);
        suggestedOffers = parcel.createTypedArrayList(Offer.CREATOR);
    }

    public static final Creator<BarcodeSearchResponse> CREATOR = new Creator<BarcodeSearchResponse>() {
        @Override
        public BarcodeSearchResponse createFromParcel(Parcel in) {
            return new BarcodeSearchResponse(in);
        }

        @Override
        public BarcodeSearchResponse[] newArray(int size) {
            return new BarcodeSearchResponse[size];
        }
    };

    /**
     * Counts only offers, not suggestedOffers, and treats a null list as zero.
     */
    public int getOfferCount() {
        return offers != null ? offers.size() : 0;
    }
}

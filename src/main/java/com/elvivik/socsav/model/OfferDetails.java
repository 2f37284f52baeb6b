/*
 * Holds the extended details of an offer: text fields, a primary brand and other brands,
 * categories, and the lists the offer is featured in, all parsed from one JSON object. Brands are
 * read through the validator, while categories and featuredIn use optJSONArray, so a missing or
 * non-array key gives null without the validator seeing it. Equality and hashing cover every field
 * by reflection, and parcelling writes and reads the fields in one fixed order.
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

public class OfferDetails implements Parcelable {

    public final String description;
    public final String exclusion;
    public final Brand primaryBrand;
    public final String offerId;
    public final String expirationDate;
    public final List<Brand> otherBrands;
    public final List<OfferCategory> categories;
    public final List<OfferList> featuredIn;

    public OfferDetails(JSONObject detailsJsonObj, JSONValidator jsonValidator) throws JSONException {
        this.description = jsonValidator.getJsonString(detailsJsonObj, Json.DESCRIPTION, false);
        this.exclusion = jsonValidator.getJsonString(detailsJsonObj, Json.EXCLUSION, false);
        this.offerId = jsonValidator.getJsonString(detailsJsonObj, Json.OFFER_ID, false);
        this.expirationDate = jsonValidator.getJsonString(detailsJsonObj, Json.EXPIRATION_DATE, false);

        JSONObject brandsJsonObj = jsonValidator.getJsonObject(detailsJsonObj, Json.BRANDS, false);
        // Both brand fields depend on the brands object; without it, primaryBrand and otherBrands
        // are both null.
        if (brandsJsonObj != null) {
            JSONObject primaryBrandJsonObj = jsonValidator.getJsonObject(brandsJsonObj, Json.PRIMARY, false);
            this.primaryBrand = primaryBrandJsonObj != null ? new Brand(primaryBrandJsonObj, jsonValidator) : null;
            JSONArray otherBrandJsonArr = jsonValidator.getJsonArray(brandsJsonObj, Json.OTHER, false);
            this.otherBrands = Brand.parseBrands(otherBrandJsonArr, jsonValidator);
        } else {
            this.primaryBrand = null;
            this.otherBrands = null;
        }

        // optJSONArray gives null for a missing key or a non-array value, and parseCategories
        // returns null for a null array, so categories can be null.
        JSONArray categoriesJsonArr = detailsJsonObj.optJSONArray(Json.CATEGORIES);
        this.categories = OfferCategory.parseCategories(categoriesJsonArr, jsonValidator);

        JSONArray featuredInJsonArr = detailsJsonObj.optJSONArray(Json.FEATURED_IN);
        this.featuredIn = OfferList.parseOptOfferLists(featuredInJsonArr, jsonValidator);
    }

    public static class Json {

        public static final String DESCRIPTION = "offerDescription";
        public static final String EXCLUSION = "exclusion";
        public static final String OFFER_ID = "offerId";
        public static final String EXPIRATION_DATE = "expirationDate";

        public static final String BRANDS = "brands";
        public static final String PRIMARY = "primary";
        public static final String OTHER = "other";
        public static final String CATEGORIES = "categories";
        public static final String FEATURED_IN = "featuredIn";
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

    @Override
    public boolean equals(Object o) {
        // Reflection compares every instance field with equals; the lists compare element by
        // element, so the result depends on how the element classes define equality.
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
        dest.writeString(this.description);
        dest.writeString(this.exclusion);
        dest.writeString(this.offerId);
        dest.writeString(this.expirationDate);
        dest.writeParcelable(this.primaryBrand, flags);
        // writeTypedList writes a marker for a null list and createTypedArrayList turns it back
        // into null, so absent lists stay null after a round trip.
        dest.writeTypedList(this.otherBrands);
        dest.writeTypedList(this.categories);
        dest.writeTypedList(this.featuredIn);
    }

    protected OfferDetails(Parcel in) {
        // Reads in the same order writeToParcel wrote, using each element type's CREATOR to
        // rebuild the lists.
        this.description = in.readString();
        this.exclusion = in.readString();
        this.offerId = in.readString();
        this.expirationDate = in.readString();
        this.primaryBrand = in.readParcelable(Brand.class.getClassLoader());
        this.otherBrands = in.createTypedArrayList(Brand.CREATOR);
        this.categories = in.createTypedArrayList(OfferCategory.CREATOR);
        this.featuredIn = in.createTypedArrayList(OfferList.CREATOR);
    }

    public static final Creator<OfferDetails> CREATOR = new Creator<OfferDetails>() {
        @Override
        public OfferDetails createFromParcel(Parcel source) {
            return new OfferDetails(source);
        }

        @Override
        public OfferDetails[] newArray(int size) {
            return new OfferDetails[size];
        }
    };
}

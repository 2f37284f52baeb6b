/*
 * Builds an offer-list record from a JSON object through a JSONValidator, and moves it between
 * Android components as a Parcelable. The JSON constructor and the Parcel constructor fill the
 * same fields. writeToParcel and the Parcel constructor must keep one field order, because a
 * Parcel is read back by position. The static helpers turn a JSON array into a list and convert
 * between lists, plain arrays and the Parcelable[] arrays that bundles return.
 */
package com.elvivik.socsav.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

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

public class OfferList implements Parcelable {
    public final int id;
    public final int analyticsId;
    public final String uuid;
    public final String name;
    public final HttpRequest offerListRequest;
    public ImageRequest imageRequest;
    /**
     * Not filled from JSON here; it only travels through the Parcel, where a 0/1 presence int
     * comes before it.
     */
    private Bitmap image;

    public int imageColumnSize;

    public OfferList(JSONObject json, JSONValidator jsonValidator) throws JSONException {
        id = jsonValidator.getJsonInt(json, Json.OFFER_LIST_ID, false);
        analyticsId = jsonValidator.getJsonInt(json, Json.ANALYTICS_ID, false);
        uuid = jsonValidator.getJsonString(json, Json.UUID, true);
        name = jsonValidator.getJsonString(json, Json.NAME, true);

        JSONObject offerListRequestJson = jsonValidator.getJsonObject(json, Json.OFFER_LIST_REQUEST, true);
        offerListRequest = HttpRequest.from(offerListRequestJson, jsonValidator);

        JSONObject imageJson = jsonValidator.getJsonObject(json, Json.IMAGE, false);
        imageRequest = ImageRequest.from(imageJson, jsonValidator);

        imageColumnSize = jsonValidator.getJsonInt(json, Json.IMAGE_COLUMN_SIZE, false);
    }

    /**
     * Reflection-based, so every instance field, the bitmap included, appears in the output.
     */
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

    /**
     * Compares every instance field by reflection, so two lists parsed from identical JSON are
     * equal; hashCode reflects over the same fields, which keeps the equals/hashCode contract.
     */
    @Override
    public boolean equals(Object o) {
        return EqualsBuilder.reflectionEquals(this, o);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    /**
     * Returns null, not an empty list, when the array is absent, while an empty array gives an
     * empty list. Each element must be a JSON object, or getJSONObject throws JSONException, and
     * one bad element aborts the whole parse.
     */
    public static List<OfferList> parseOptOfferLists(JSONArray offerListsJson, JSONValidator jsonValidator) throws JSONException {
        List<OfferList> result = null;
        if (offerListsJson != null) {
            int length = offerListsJson.length();
            result = new ArrayList<>(length);

            for (int position = 0; position < length; ++position) {
                JSONObject offerListJson = offerListsJson.getJSONObject(position);
                result.add(new OfferList(offerListJson, jsonValidator));
            }
        }

        return result;
    }

    /**
     * toArray fills the exactly sized array it is given, so the returned array holds the list's
     * elements in order.
     */
    public static OfferList[] asArray(List<OfferList> listsToSave) {
        OfferList[] listArray = new OfferList[listsToSave.size()];
        listsToSave.toArray(listArray);
        return listArray;
    }

    /**
     * Null in gives null out; each element is cast, so an entry that is not an OfferList throws
     * ClassCastException.
     */
    public static OfferList[] asArray(Parcelable[] parcelArray) {
        OfferList[] offerLists = null;

        if (parcelArray != null) {
            offerLists = new OfferList[parcelArray.length];
            for (int i = 0; i < parcelArray.length; ++i) {
                offerLists[i] = (OfferList) parcelArray[i];
            }
        }

        return offerLists;
    }

    /**
     * Unlike asArray(Parcelable[]), this has no null check, so the array must be non-null.
     */
    public static List<OfferList> asList(Parcelable[] parcelArray) {
        List<OfferList> offerLists = new ArrayList<>(parcelArray.length);

        for (int i = 0; i < parcelArray.length; ++i) {
            offerLists.add((OfferList)parcelArray[i]);
        }

        return offerLists;
    }

    public int getImageColumnSize() {
        return imageColumnSize;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This field order is the contract with OfferList(Parcel), so adding or reordering a field
     * means changing both. The optional bitmap is written as a flag, 0 for absent or 1 for
     * present, followed by the bitmap's own parcel data.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.analyticsId);
        dest.writeString(this.uuid);
        dest.writeString(this.name);
        dest.writeParcelable(this.offerListRequest, flags);
        dest.writeParcelable(this.imageRequest, flags);
        if(image == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            image.writeToParcel(dest, flags);
        }
        dest.writeInt(this.imageColumnSize);
    }

    public static final Parcelable.Creator<OfferList> CREATOR = new Parcelable.Creator<OfferList>() {
        @Override
        public OfferList createFromParcel(Parcel source) {
            return new OfferList(source);
        }

        @Override
        public OfferList[] newArray(int size) {
            return new OfferList[size];
        }
    };

    /**
     * Reads exactly the sequence writeToParcel wrote; any nonzero flag means bitmap data follows,
     * and image stays null when the flag is 0.
     */
    protected OfferList(Parcel in) {
        this.id = in.readInt();
        this.analyticsId = in.readInt();
        this.uuid = in.readString();
        this.name = in.readString();
        this.offerListRequest = in.readParcelable(HttpRequest.class.getClassLoader());
        this.imageRequest = in.readParcelable(ImageRequest.class.getClassLoader());

        int imageFlag = in.readInt();
        if (imageFlag != 0) {
            this.image = Bitmap.CREATOR.createFromParcel(in);
        }
        this.imageColumnSize = in.readInt();
    }

    /**
     * JSON keys for the JSON constructor; IMAGE maps to "imageRequest".
     */
    public static class Json {
        public static final String OFFER_LIST_ID = "offerListId";
        public static final String ANALYTICS_ID = "analyticsId";
        public static final String UUID = "uuid";
        public static final String NAME = "name";
        public static final String OFFER_LIST_REQUEST = "offerListRequest";
        public static final String IMAGE = "imageRequest";
        public static final String IMAGE_COLUMN_SIZE = "imageColumnSize";
    }
}

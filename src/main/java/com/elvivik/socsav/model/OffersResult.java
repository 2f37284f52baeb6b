/*
 * Generic base for offer responses, holding a typed meta object plus a list of offers, built from
 * JSON or a Parcel. The JSON constructor reads the "meta" object with getJSONObject, which throws
 * JSONException when it is missing, and passes it to makeMeta. Subclasses override makeMeta to
 * build their own Meta type; the base version returns null. PaginationMeta is a Meta base holding
 * a next-page request and a count, with COUNT_UNKNOWN passed to the count lookup.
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

public class OffersResult<T extends OffersResult.Meta> implements Parcelable {
    public final T meta;
    public List<Offer> offers;
    
    public OffersResult(JSONObject json, JSONValidator jsonValidator) throws JSONException {
        JSONObject metaJson = json.getJSONObject(Json.META);
        // makeMeta runs here, inside the base constructor, before any subclass field initializer
        // or constructor body, so overrides must not rely on subclass state.
        meta = makeMeta(metaJson, jsonValidator);

        JSONArray offersJson = jsonValidator.getJsonArray(json, Json.OFFERS, false);
        offers = Offer.parseOffersAsList(offersJson, jsonValidator);
    }

    public int getOfferCount() {
        return offers != null ? offers.size() : 0;
    }

    protected T makeMeta(JSONObject json, JSONValidator jsonValidator) throws JSONException {
        return null;
    }

    /**
     * Null-safe: a null result counts as 0 offers, as does a result whose offers list is null.
     */
    public static int getOfferCount (OffersResult<?> offerResult) {
        return offerResult != null ? offerResult.getOfferCount() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The meta goes first and the offers second; subclass parcel constructors call super(parcel),
     * so this part is read back before any fields of their own.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(meta, flags);
        dest.writeList(offers);
    }

    protected OffersResult(Parcel parcel) {
        this.meta = parcel.readParcelable(OfferSearchResults.OfferSearchResultsMeta.class.getClassLoader());
        this.offers = parcel.readArrayList(Offer.class.getClassLoader());
    }

    public static final class Json {
        public static final String META = "meta";
        public static final String OFFERS = "offers";
    }

    public interface Meta extends Parcelable {}

    public static abstract class PaginationMeta implements Meta {
        public static final int COUNT_UNKNOWN = -1;
        public final HttpRequest nextPageRequest;
        public final int count;

        public static final class Json {
            public static final String NEXT_PAGE_REQUEST = "nextPageRequest";
            public static final String COUNT = "count";
        }

        protected PaginationMeta(JSONObject json, JSONValidator jsonValidator) throws JSONException {
            JSONObject nextPageRequestJson = jsonValidator.getJsonObject(json, Json.NEXT_PAGE_REQUEST, false);
            nextPageRequest = HttpRequest.from(nextPageRequestJson, jsonValidator);
            count = jsonValidator.getJsonInt(json, Json.COUNT, COUNT_UNKNOWN, false);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(nextPageRequest, flags);
            dest.writeInt(count);
        }

        /**
         * Reads the next-page request and then the count, the order writeToParcel above uses;
         * subclasses read their own fields after this.
         */
        protected PaginationMeta(Parcel parcel) {
            this.nextPageRequest = parcel.readParcelable(HttpRequest.class.getClassLoader());
            this.count = parcel.readInt();
        }

        @Override
        public boolean equals(Object o) {
            return EqualsBuilder.reflectionEquals(this, o);
        }

        @Override
        public int hashCode() {
            return HashCodeBuilder.reflectionHashCode(this);
        }
    }
}

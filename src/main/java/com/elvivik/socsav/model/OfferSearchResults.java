/*
 * Search results hold the offers plus search metadata, whose meta object is built through the
 * makeMeta hook that the OffersResult constructor calls. OfferSearchResultsMeta adds a search
 * request, a list of dymQueries strings and an optional alternate-result block to the pagination
 * data. The outer class and the meta are both Parcelable; the outer parcel holds the meta written
 * by the base class, followed by the offers.
 */
package com.elvivik.socsav.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvenix.uberutils.json.JSONValidator;
import com.lanvenix.util.json.JSONUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferSearchResults extends OffersResult<OfferSearchResults.OfferSearchResultsMeta> implements Parcelable {
    
    public OfferSearchResults(JSONObject json, JSONValidator jsonValidator) throws JSONException {
        super(json, jsonValidator);
    }

    /**
     * Called from the superclass constructor before this class's constructor body runs, so it must
     * use only its arguments.
     */
    @Override
    protected OfferSearchResultsMeta makeMeta(JSONObject json, JSONValidator jsonValidator) throws JSONException {
        return new OfferSearchResultsMeta(json, jsonValidator);
    }

    private OfferSearchResults(Parcel parcel) {
        super(parcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Adds nothing beyond the base class, so the parcel layout is exactly that of OffersResult:
     * meta, then offers.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<OfferSearchResults> CREATOR = new Parcelable.Creator<OfferSearchResults>() {
        @Override
        public OfferSearchResults createFromParcel(Parcel in) {
            return new OfferSearchResults(in);
        }

        @Override
        public OfferSearchResults[] newArray(int size) {
            return new OfferSearchResults[size];
        }
    };

    public static class OfferSearchResultsMeta extends OffersResult.PaginationMeta {
        public final boolean alternateResults;
        public final int alternateCount;
        public final String alternateSearchQuery;
        public final List<String> dymQueries;
        public final HttpRequest httpRequest;
        /**
         * Repeats COUNT and NEXT_PAGE_REQUEST from PaginationMeta.Json; the PaginationMeta
         * constructor reads with its own Json keys.
         */
        public static final class Json {
            public static final String SEARCH_REQUEST = "searchRequest";
            public static final String DYM_QUERIES = "dymQueries";
            public static final String ALTERNATE_SEARCH_QUERY = "alternateSearchQuery";
            public static final String ALTERNATE_COUNT = "alternateCount";
            public static final String ALTERNATE_RESULTS = "alternateResults";
            public static final String COUNT = "count";
            public static final String NEXT_PAGE_REQUEST = "nextPageRequest";
        }

        public OfferSearchResultsMeta(JSONObject json, JSONValidator jsonValidator) throws JSONException {
            super(json, jsonValidator);

            JSONObject httpRequestJson = jsonValidator.getJsonObject(json, Json.SEARCH_REQUEST, true);
            this.httpRequest = HttpRequest.from(httpRequestJson, jsonValidator);
            JSONArray dymQueryArray = jsonValidator.getJsonArray(json, Json.DYM_QUERIES, false);
            // Wrapped in an unmodifiable view when present; null when the array is absent.
            this.dymQueries = (dymQueryArray != null ? Collections.unmodifiableList(JSONUtils.parseJsonStringArray(dymQueryArray)) : null);
            // Only when alternateResults is true are the count and query read from JSON; otherwise
            // they are fixed at 0 and null, so callers should check the flag before using them.
            this.alternateResults = jsonValidator.getJsonBoolean(json, Json.ALTERNATE_RESULTS, false, false);

            if (this.alternateResults) {
                this.alternateCount = jsonValidator.getJsonInt(json, Json.ALTERNATE_COUNT, true);
                this.alternateSearchQuery = jsonValidator.getJsonString(json, Json.ALTERNATE_SEARCH_QUERY, true);
            } else {
                this.alternateCount = 0;
                this.alternateSearchQuery = null;
            }
        }

        /**
         * Written after the pagination fields, with the boolean sent as one byte, 1 or 0;
         * OfferSearchResultsMeta(Parcel) reads in this same order.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            dest.writeParcelable(httpRequest, flags);
            dest.writeList(dymQueries);
            dest.writeByte((byte) (this.alternateResults ? 1 : 0));
            dest.writeInt(this.alternateCount);
            dest.writeString(this.alternateSearchQuery);
        }

        private OfferSearchResultsMeta(Parcel parcel) {
            super(parcel);
            this.httpRequest = parcel.readParcelable(HttpRequest.class.getClassLoader());
            // Always a fresh ArrayList, so after a round trip dymQueries is mutable and never
            // null, even if it was null when written.
            this.dymQueries = new ArrayList<>();
            parcel.readList(dymQueries, String.class.getClassLoader());
            // Any byte other than 1 reads as false.
            this.alternateResults = (parcel.readByte() == 1);
            this.alternateCount = parcel.readInt();
            this.alternateSearchQuery = parcel.readString();
        }

        public static final Parcelable.Creator<OfferSearchResultsMeta> CREATOR = new Parcelable.Creator<OfferSearchResultsMeta>() {
            @Override
            public OfferSearchResultsMeta createFromParcel(Parcel in) {
                return new OfferSearchResultsMeta(in);
            }

            @Override
            public OfferSearchResultsMeta[] newArray(int size) {
                return new OfferSearchResultsMeta[size];
            }
        };
    }
}

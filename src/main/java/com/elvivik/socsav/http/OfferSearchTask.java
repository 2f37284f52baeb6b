/*
 * Runs an offer search through SimpleHttpTask with OfferSearchResultsConverter on the given
 * request, with or without explicit Credentials. It names the text query, paging, sort and barcode
 * query parameters, though the constructors set no values for them.
 */
package com.elvivik.socsav.http;

import android.content.Context;

import com.elvivik.socsav.json.OfferSearchResultsConverter;
import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.model.OfferSearchResults;
import com.elvivik.socsav.model.SortOption;
import com.elvivik.socsav.security.Credentials;
import com.elvivik.socsav.util.http.SimpleHttpTask;

public class OfferSearchTask extends SimpleHttpTask<OfferSearchResults> {
    public static final String QUERY_REQ_PARAM_KEY  = "q";
    public static final String OFFSET_REQ_PARAM_KEY = "offset";
    public static final String LIMIT_REQ_PARAM_KEY  = "limit";
    public static final String SORT_REQ_PARAM_KEY   = "sort";
    public static final String BARCODE_REQ_PARAM_KEY = "barcode";

    /**
     * Same value as SortOption.DEFAULT_SORT_OPTION, exposed here next to the sort parameter key.
     */
    public static final SortOption DEFAULT_SORT_OPTION = SortOption.DEFAULT_SORT_OPTION;

    public OfferSearchTask(final Context context, final HttpRequest httpRequest) {
        super(context, OfferSearchResultsConverter.INSTANCE, httpRequest);
    }

    public OfferSearchTask(final Context context, final HttpRequest httpRequest, final Credentials credentials) {
        super(context, OfferSearchResultsConverter.INSTANCE, httpRequest, credentials);
    }
}

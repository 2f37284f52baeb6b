/*
 * Loads lists of OfferList by running SimpleHttpTaskLoader with OfferListsConverter on the given
 * request, with or without explicit Credentials.
 */
package com.elvivik.socsav.http;

import android.content.Context;

import com.elvivik.socsav.json.OfferListsConverter;
import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.model.OfferList;
import com.elvivik.socsav.security.Credentials;
import com.elvivik.socsav.util.http.SimpleHttpTaskLoader;

import java.util.List;

public class FeaturedListsLoader extends SimpleHttpTaskLoader<List<OfferList>> {
    /**
     * Query parameter name for capping the number of lists; neither constructor sets a value for
     * it.
     */
    public static final String LIMIT_PARAM_KEY = "limit";

    public FeaturedListsLoader(final Context context, final HttpRequest httpRequest) {
        super(context, OfferListsConverter.INSTANCE, httpRequest);
    }

    public FeaturedListsLoader(final Context context, final HttpRequest httpRequest, final Credentials credentials) {
        super(context, OfferListsConverter.INSTANCE, httpRequest, credentials);
    }
}

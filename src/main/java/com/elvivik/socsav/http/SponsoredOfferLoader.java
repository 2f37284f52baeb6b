/*
 * Loader that runs the given HTTP request and parses the reply as a list of offers with the shared
 * offers converter.
 */
package com.elvivik.socsav.http;

import android.content.Context;

import com.elvivik.socsav.json.OffersConverter;
import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.model.Offer;
import com.elvivik.socsav.security.Credentials;
import com.elvivik.socsav.util.http.SimpleHttpTaskLoader;

import java.util.List;

public class SponsoredOfferLoader extends SimpleHttpTaskLoader<List<Offer>> {

    public SponsoredOfferLoader(Context context, HttpRequest httpRequest) {
        super(context, OffersConverter.INSTANCE, httpRequest);
    }

    /**
     * Variant that also passes explicit credentials to the base loader along with the same
     * converter.
     */
    public SponsoredOfferLoader(Context context, HttpRequest httpRequest, Credentials credentials) {
        super(context, OffersConverter.INSTANCE, httpRequest, credentials);
    }
}

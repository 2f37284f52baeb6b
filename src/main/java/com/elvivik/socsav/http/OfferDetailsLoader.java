/*
 * Loads one Offer by running SimpleHttpTaskLoader with OfferConverter on the given request, with
 * or without explicit Credentials. The class is final and cannot be subclassed.
 */
package com.elvivik.socsav.http;

import android.content.Context;

import com.elvivik.socsav.json.OfferConverter;
import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.model.Offer;
import com.elvivik.socsav.security.Credentials;
import com.elvivik.socsav.util.http.SimpleHttpTaskLoader;

public final class OfferDetailsLoader extends SimpleHttpTaskLoader<Offer> {

    public OfferDetailsLoader(final Context context,
                              final HttpRequest httpRequest) {

        super(context, OfferConverter.INSTANCE, httpRequest);
    }

    public OfferDetailsLoader(final Context context,
                              final HttpRequest httpRequest,
                              final Credentials credentials) {

        super(context, OfferConverter.INSTANCE, httpRequest, credentials);
    }

}

/*
 * Fetches an OfferListDetails by running SimpleHttpTask with OfferListDetailsConverter on the
 * given request. The two-argument constructor leaves credentials to SimpleHttpTask; the
 * three-argument one passes them explicitly.
 */
package com.elvivik.socsav.http;

import android.content.Context;

import com.elvivik.socsav.json.OfferListDetailsConverter;
import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.model.OfferListDetails;
import com.elvivik.socsav.security.Credentials;
import com.elvivik.socsav.util.http.SimpleHttpTask;

/**
 * A task that fetches the details of an offer list using the provided request.
 */
public class OfferListDetailsTask extends SimpleHttpTask<OfferListDetails> {

    //---------------------------------------------------------------------------------
    // Constructors
    //---------------------------------------------------------------------------------

    public OfferListDetailsTask(final Context context, final HttpRequest httpRequest) {
        super(context, OfferListDetailsConverter.INSTANCE, httpRequest);
    }

    public OfferListDetailsTask(final Context context, final HttpRequest httpRequest, final Credentials credentials) {
        super(context, OfferListDetailsConverter.INSTANCE, httpRequest, credentials);
    }
}

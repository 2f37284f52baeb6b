/*
 * Loads a MyOffersResult by running SimpleHttpTaskLoader with MyOffersResultConverter on the given
 * request, with or without explicit Credentials.
 */
package com.elvivik.socsav.http;

import android.content.Context;

import com.elvivik.socsav.json.MyOffersResultConverter;
import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.model.MyOffersResult;
import com.elvivik.socsav.security.Credentials;
import com.elvivik.socsav.util.http.SimpleHttpTaskLoader;

public class MyOffersLoader extends SimpleHttpTaskLoader<MyOffersResult> {
    /**
     * Query parameter name for capping the number of offers; the constructors set no value for it.
     */
    public static final String LIMIT_PARAM_KEY = "limit";

    public MyOffersLoader(final Context context, final HttpRequest httpRequest) {
        super(context, MyOffersResultConverter.INSTANCE, httpRequest);
    }

    public MyOffersLoader(final Context context, final HttpRequest httpRequest, final Credentials credentials) {
        super(context, MyOffersResultConverter.INSTANCE, httpRequest, credentials);
    }
}

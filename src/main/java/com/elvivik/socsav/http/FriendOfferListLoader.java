/*
 * Loads a friend's FriendDetails by running SimpleHttpTaskLoader with FriendDetailsConverter on
 * the given request. One constructor passes explicit Credentials; the other relies on the loader
 * base.
 */
package com.elvivik.socsav.http;

import android.content.Context;

import com.elvivik.socsav.json.FriendDetailsConverter;
import com.elvivik.socsav.model.FriendDetails;
import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.security.Credentials;
import com.elvivik.socsav.util.http.SimpleHttpTaskLoader;

public class FriendOfferListLoader extends SimpleHttpTaskLoader<FriendDetails> {

    public FriendOfferListLoader(final Context context,
                                 final HttpRequest friendRequest) {

        super(context, FriendDetailsConverter.INSTANCE, friendRequest);
    }

    public FriendOfferListLoader(final Context context,
                                 final HttpRequest friendRequest,
                                 final Credentials credentials) {
        super(context, FriendDetailsConverter.INSTANCE, friendRequest, credentials);
    }
}

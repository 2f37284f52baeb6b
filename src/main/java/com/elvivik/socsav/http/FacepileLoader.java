/*
 * Loads a Facepile by running SimpleHttpTaskLoader with FacepileConverter on the given request.
 * One constructor passes explicit Credentials; the other leaves the credentials to
 * SimpleHttpTaskLoader.
 */
package com.elvivik.socsav.http;

import android.content.Context;

import com.elvivik.socsav.json.FacepileConverter;
import com.elvivik.socsav.model.Facepile;
import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.security.Credentials;
import com.elvivik.socsav.util.http.SimpleHttpTaskLoader;

public class FacepileLoader extends SimpleHttpTaskLoader<Facepile> {

    public FacepileLoader(final Context context,
                          final HttpRequest requestInfo) {

        super(context, FacepileConverter.INSTANCE, requestInfo);
    }

    public FacepileLoader(final Context context,
                          final HttpRequest requestInfo,
                          final Credentials credentials) {

        super(context, FacepileConverter.INSTANCE, requestInfo, credentials);
    }
}

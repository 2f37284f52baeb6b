/*
 * Loads a NotificationsResult by running SimpleHttpTaskLoader with NotificationsResultConverter on
 * the given request. One constructor passes explicit Credentials; the other leaves credentials to
 * the base.
 */
package com.elvivik.socsav.http;

import android.content.Context;

import com.elvivik.socsav.json.NotificationsResultConverter;
import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.model.NotificationsResult;
import com.elvivik.socsav.security.Credentials;
import com.elvivik.socsav.util.http.SimpleHttpTaskLoader;

public class MyNotificationsLoader extends SimpleHttpTaskLoader<NotificationsResult> {

    public MyNotificationsLoader(final Context context, final HttpRequest httpRequest) {
        super(context, NotificationsResultConverter.INSTANCE, httpRequest);
    }

    public MyNotificationsLoader(final Context context, final HttpRequest httpRequest, final Credentials credentials) {
        super(context, NotificationsResultConverter.INSTANCE, httpRequest, credentials);
    }

}

/*
 * Fetches the user's UserStatus through SimpleHttpTask with UserStatusConverter. The class is
 * abstract, so only a subclass can run it; credentials are explicit or left to the base.
 */
package com.elvivik.socsav.http;

import android.content.Context;

import com.elvivik.socsav.json.UserStatusConverter;
import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.model.UserStatus;
import com.elvivik.socsav.security.Credentials;
import com.elvivik.socsav.util.http.SimpleHttpTask;

public abstract class GetMyProfileTask extends SimpleHttpTask<UserStatus> {

    public GetMyProfileTask(final Context context, final HttpRequest httpRequest) {
        super(context, UserStatusConverter.INSTANCE, httpRequest);
    }

    public GetMyProfileTask(final Context context, final HttpRequest httpRequest,
                            final Credentials credentials) {
        super(context, UserStatusConverter.INSTANCE, httpRequest, credentials);
    }

}

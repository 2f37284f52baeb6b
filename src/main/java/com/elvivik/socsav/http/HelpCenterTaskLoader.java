/*
 * Loads a list of HelpQuestion by running SimpleHttpTaskLoader with HelpCenterConverter on the
 * given request. One constructor passes explicit Credentials; the other leaves them to the base.
 */
package com.elvivik.socsav.http;

import android.content.Context;

import com.elvivik.socsav.json.HelpCenterConverter;
import com.elvivik.socsav.model.HelpQuestion;
import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.security.Credentials;
import com.elvivik.socsav.util.http.SimpleHttpTaskLoader;

import java.util.List;

public class HelpCenterTaskLoader extends SimpleHttpTaskLoader<List<HelpQuestion>> {

    public HelpCenterTaskLoader(final Context context, final HttpRequest httpRequest, final Credentials credentials) {
        super(context, HelpCenterConverter.INSTANCE, httpRequest, credentials);
    }

    public HelpCenterTaskLoader(final Context context, final HttpRequest httpRequest) {
        super(context, HelpCenterConverter.INSTANCE, httpRequest);
    }
}

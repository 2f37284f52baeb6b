/*
 * Loads a list of Milestone by running SimpleHttpTaskLoader with MilestonesConverter on the given
 * request. One constructor passes explicit Credentials; the other leaves credentials to the base.
 */
package com.elvivik.socsav.http;

import android.content.Context;

import com.elvivik.socsav.json.MilestonesConverter;
import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.model.Milestone;
import com.elvivik.socsav.security.Credentials;
import com.elvivik.socsav.util.http.SimpleHttpTaskLoader;

import java.util.List;

public class MyMilestonesLoader extends SimpleHttpTaskLoader<List<Milestone>> {

    public MyMilestonesLoader(final Context context, final HttpRequest httpRequest,
                              final Credentials credentials) {
        super(context, MilestonesConverter.INSTANCE, httpRequest, credentials);
    }

    public MyMilestonesLoader(final Context context, final HttpRequest httpRequest) {
        super(context, MilestonesConverter.INSTANCE, httpRequest);
    }

}

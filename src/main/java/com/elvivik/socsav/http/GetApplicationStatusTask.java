/*
 * Fetches the ApplicationStatus by running SimpleHttpTask with ApplicationStatusConverter on the
 * given request. The three-argument constructor passes explicit Credentials, while the
 * two-argument one leaves them to SimpleHttpTask.
 */
package com.elvivik.socsav.http;

import android.content.Context;

import com.elvivik.socsav.json.ApplicationStatusConverter;
import com.elvivik.socsav.model.ApplicationStatus;
import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.security.Credentials;
import com.elvivik.socsav.util.LogTagUtil;
import com.elvivik.socsav.util.http.SimpleHttpTask;

public class GetApplicationStatusTask extends SimpleHttpTask<ApplicationStatus> {
    /**
     * Log tag derived from this class through LogTagUtil, exposed publicly.
     */
    public static final String LOG_TAG = LogTagUtil.getLogTag(GetApplicationStatusTask.class);

    public GetApplicationStatusTask(final Context context, final HttpRequest httpRequest) {
        super(context, ApplicationStatusConverter.INSTANCE, httpRequest);
    }

    public GetApplicationStatusTask(final Context context, final HttpRequest httpRequest,
                                    final Credentials credentials) {
        super(context, ApplicationStatusConverter.INSTANCE, httpRequest, credentials);
    }
}

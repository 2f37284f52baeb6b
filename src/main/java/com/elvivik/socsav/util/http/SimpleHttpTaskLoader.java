package com.elvivik.socsav.util.http;

import android.content.Context;

import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.security.Credentials;
import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.request.BaseHttpRequest;
import com.lanvenix.uberutils.UberLog;
import com.lanvenix.util.Box;
import com.lanvenix.util.Empty;
import com.lanvenix.util.http.UberHttpRequestUtil;

import java.util.Map;

/**
 * SimpleHttpTaskLoader
 * <p/>
 * Subclass which allows use of SocsavHttpRequestBuilder to build request objects to be used with a Loader.
 * <p/>
 */
public class SimpleHttpTaskLoader<T> extends SocsavHttpTaskLoader<T> {

    private final HttpRequest httpRequest;
    private final IDataConverter<T> converter;
    private final Credentials credentials;

    private Map<String, String> parameterValues;
    /**
     * When true, a null credentials argument stays null instead of falling back to the
     * application's current credentials.
     */
    private boolean requireExplicitCredentials;

    public SimpleHttpTaskLoader(Context context, IDataConverter<T> converter, HttpRequest httpRequest) {
        this(context, converter, httpRequest, null);
    }

    public SimpleHttpTaskLoader(Context context, IDataConverter<T> converter, HttpRequest httpRequest, Credentials credentials) {
        super(context);
        this.httpRequest = httpRequest;
        this.converter = converter;
        this.credentials = credentials;
    }

    public void setParameterValues(Map<String, String> parameterValues) {
        this.parameterValues = parameterValues;
    }

    public void setRequireExplicitCredentials(boolean requireExplicitCredentials) {
        this.requireExplicitCredentials = requireExplicitCredentials;
    }

    @Override
    protected Box<T> realLoadInBackground() {
        Box<T> resultBox;

        // A null request yields Empty rather than null. SocsavLoaderCallbacks treats that as a
        // finished load with a null result.
        if (httpRequest == null) {
            resultBox = new Empty<T>();
        }
        else {
            Credentials optionalCredentials = credentials;
            if (optionalCredentials == null && !requireExplicitCredentials) {
                // If a specific credential is not given and one is not explicitly required, then use current
                // application credentials
                optionalCredentials = Credentials.getInstance();
            }

            BaseHttpRequest<T> req = SocsavHttpRequestBuilder.getRequestBuilder(getContext(), converter, httpRequest)
                    .setCredentials(optionalCredentials).setParameterValues(parameterValues).toRequest();

            // This runs after the headers and the Authorization header are set, so an override
            // sees the finished request.
            configureHttpRequest(req);

            UberLog.v(getLogTag(), "Loader realLoadInBackground started with url: %s", req.getUrl());
            // Only the URL and headers built above are sent. httpRequest.postBody is not read
            // here. Exceptions thrown from this method become a Failure in SocsavHttpTaskLoader.
            resultBox = UberHttpRequestUtil.attemptToFetchResult(getLogTag(), req);
            UberLog.v(getLogTag(), "Loader realLoadInBackground result");
        }

        return resultBox;
    }

    /**
     * Override this method if you wish to further configure the request.  Subclasses should be careful when overriding
     * this method.  Be sure to call super.configureHttpRequest(req) if you choose to override this method.
     */
    protected void configureHttpRequest(BaseHttpRequest<T> req) {
        // no-op
    }
}

/*
 * Fetches an AccomplishmentsResult for a request on the calling thread and returns it, or null
 * when the fetch fails or comes back empty. The shorter overloads pass a null since date and the
 * shared Credentials instance to the full overload. That overload builds a
 * SocsavHttpRequestBuilder with AccomplishmentsResultConverter, the credentials and the optional
 * since parameter. It then runs the request through UberHttpRequestUtil.attemptToFetchResult and
 * maps the returned Box to a value or null.
 */
package com.elvivik.socsav.http;

import android.content.Context;

import com.elvivik.socsav.json.AccomplishmentsResultConverter;
import com.elvivik.socsav.model.AccomplishmentsResult;
import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.security.Credentials;
import com.elvivik.socsav.util.ISO8601DateTimeUtil;
import com.elvivik.socsav.util.LogTagUtil;
import com.elvivik.socsav.util.http.SocsavHttpRequestBuilder;
import com.lanvenix.http.request.BaseHttpRequest;
import com.lanvenix.uberutils.UberLog;
import com.lanvenix.util.Box;
import com.lanvenix.util.Empty;
import com.lanvenix.util.Failure;
import com.lanvenix.util.http.UberHttpRequestUtil;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * Provides utilities for fetching accomplishments requests and deserializing the results.
 */
public class AccomplishmentsRequestHelper {

    //--------------------------------------------------------------------------------------------------------------
    // Interfaces
    //--------------------------------------------------------------------------------------------------------------

    public interface Params {
        /**
         * Query parameter name for the lower date bound; its value is the since date written by
         * ISO8601DateTimeUtil.createUTCDateString, so it is in UTC.
         */
        String SINCE = "since";
    }

    //--------------------------------------------------------------------------------------------------------------
    // Private data
    //--------------------------------------------------------------------------------------------------------------

    private static final String LOG_TAG = LogTagUtil.getLogTag(AccomplishmentsRequestHelper.class);

    //--------------------------------------------------------------------------------------------------------------
    // Public methods
    //--------------------------------------------------------------------------------------------------------------

    public static AccomplishmentsResult fetchAccomplishments(final Context context,
            final HttpRequest accomplishmentsRequest) {
        // No date filter: all accomplishments the request returns, using the shared credentials.
        return fetchAccomplishments(context, accomplishmentsRequest, null, Credentials.getInstance());
    }

    public static AccomplishmentsResult fetchAccomplishments(final Context context,
            final HttpRequest accomplishmentsRequest, final Date since) {
        return fetchAccomplishments(context, accomplishmentsRequest, since, Credentials.getInstance());
    }

    public static AccomplishmentsResult fetchAccomplishments(final Context context,
            final HttpRequest accomplishmentsRequest, final Date since, final Credentials credentials) {
        // Stays null on failure or an empty response, so callers cannot tell those two cases apart
        // from the return value alone.
        AccomplishmentsResult result = null;

        // Add the optional date parameter
        final Map<String,String> params = new TreeMap<String,String>();
        // With since null the map stays empty and no date parameter is sent.
        if (since != null) {
            params.put(Params.SINCE, ISO8601DateTimeUtil.createUTCDateString(since));
        }

        // The builder binds the context, the JSON converter, the request template, the credentials
        // and the parameter map into one request.
        final SocsavHttpRequestBuilder<AccomplishmentsResult> requestBuilder =
                SocsavHttpRequestBuilder.getRequestBuilder(context, AccomplishmentsResultConverter.INSTANCE, accomplishmentsRequest)
                .setCredentials(credentials)
                .setParameterValues(params);

        //Make the call synchronously
        final BaseHttpRequest<AccomplishmentsResult> request = requestBuilder.toRequest();
        UberLog.v(LOG_TAG, "Request started with url: %s using class: %s", request.getUrl(), request.getClass().getSimpleName());
        // The Box is one of three outcomes: a Failure, an Empty, or a box holding the decoded
        // result.
        final Box<AccomplishmentsResult> fetchResult = UberHttpRequestUtil.attemptToFetchResult(LOG_TAG, request);

        if (fetchResult instanceof Failure) {
            // The request's own error is logged when present; otherwise the log shows null.
            UberLog.e(LOG_TAG, "accomplishments request error: %s", (request.getError() != null ? request.getError().toString() : null));
        } else if (fetchResult instanceof Empty) {
            UberLog.w(LOG_TAG, "accomplishments response empty");
        } else {
            // Reached only when the box is neither Failure nor Empty.
            result = fetchResult.get();
        }

        return result;
    }
}

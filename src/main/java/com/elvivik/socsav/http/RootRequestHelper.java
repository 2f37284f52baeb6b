/*
 * Fetches the service directory from the root URL of an environment. The short form of
 * fetchServices uses the shared credentials and the current environment. The full form builds a
 * GET request that asks for JSON and pairs it with the services converter and the credentials. It
 * then logs the URL and request class, and hands the request to the library helper, which returns
 * the outcome in a Box.
 */
package com.elvivik.socsav.http;

import android.content.Context;

import com.elvivik.socsav.R;
import com.elvivik.socsav.json.ServicesConverter;
import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.model.Services;
import com.elvivik.socsav.security.Credentials;
import com.elvivik.socsav.util.LogTagUtil;
import com.elvivik.socsav.util.http.SocsavEnvironment;
import com.elvivik.socsav.util.http.SocsavHttpRequestBuilder;
import com.lanvenix.http.request.BaseHttpRequest;
import com.lanvenix.uberutils.UberLog;
import com.lanvenix.util.Box;
import com.lanvenix.util.http.UberHttpRequestUtil;

import java.util.HashMap;
import java.util.Map;

public class RootRequestHelper {
	private static final String LOG_TAG = LogTagUtil.getLogTag(RootRequestHelper.class);

	public static Box<Services> fetchServices(final Context context) {
		return fetchServices(context, Credentials.getInstance(), SocsavEnvironment.getEnvironment());
	}

	public static Box<Services> fetchServices(final Context context,
	                                          final Credentials credentials,
	                                          final SocsavEnvironment.Environment environment) {
		final String url = getRootUrl(context, environment);
		final HttpRequest rootRequest = getDefaultHttpRequest(url);
		final BaseHttpRequest<Services> request = SocsavHttpRequestBuilder.getRequestBuilder(
				context,
				ServicesConverter.INSTANCE,
				rootRequest).
                setCredentials(credentials).
                toRequest();
		// Logging the concrete request class shows which request type the builder chose for this
		// call.
		UberLog.v(LOG_TAG, "Request started with url: %s using class: %s", request.getUrl(), request.getClass().getSimpleName());

		return UberHttpRequestUtil.attemptToFetchResult(LOG_TAG, request);
	}

	private static String getRootUrl(final Context context, final SocsavEnvironment.Environment environment) {
		// The root URL is the root_url string resource, resolved for the given environment.
		return SocsavEnvironment.getEnvironmentString(context, R.string.root_url, environment);
	}

	private static final HttpRequest getDefaultHttpRequest(final String url) {
		final Map<String, String> headers = new HashMap<>();
		// This is the only header set; ServicesConverter reads the reply as a single JSON object.
		headers.put("Accept", "application/json");
		final HttpRequest request = new HttpRequest(url, HttpRequest.Method.GET, headers, null, null);
		return request;
	}
}

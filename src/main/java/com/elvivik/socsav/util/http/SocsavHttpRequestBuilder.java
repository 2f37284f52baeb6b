/*
 * Turns an HttpRequest model into an executable BaseHttpRequest for the HTTP library. A builder is
 * made through getRequestBuilder and can be given parameter values and credentials through chained
 * setters. It is finished with toRequest, which formats the URL, picks the request builder for the
 * model's method, copies the model's headers and then adds an Authorization header.
 * addAuthorizationHeader is public and static, so it can also be applied to requests built
 * elsewhere.
 */
package com.elvivik.socsav.util.http;

import android.content.Context;
import android.net.Uri;

import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.security.Credentials;
import com.elvivik.socsav.util.LogTagUtil;
import com.lanvenix.http.cache.Data;
import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.request.BaseHttpRequest;
import com.lanvenix.http.request.HttpDeleteRequestBuilder;
import com.lanvenix.http.request.HttpGetRequestBuilder;
import com.lanvenix.http.request.HttpPostRequestBuilder;
import com.lanvenix.http.request.HttpPutRequestBuilder;
import com.lanvenix.uberutils.UberLog;

import java.util.Map;

/**
 * Builds a request by which the Lanvenix http framework understands and can be used via a Loader.
 */
public final class SocsavHttpRequestBuilder<T> {

    private static final String LOG_TAG = LogTagUtil.getLogTag(SocsavHttpRequestBuilder.class);

    /**
     * The prefix is always present and the user part is appended only when credentials qualify,
     * giving for example "TSSLogin key=K access_token=A id=7 type=TGT" for token A and id 7.
     */
    private static final String AUTH_HEADER_PREFIX_FORMAT = "TSSLogin key=%s";
    private static final String AUTH_HEADER_USER_CREDENTIALS_FORMAT = " access_token=%s id=%s type=%s";

    /**
     * Yields only the HTTP status code from the response data; null data throws
     * IllegalStateException instead of returning a code.
     */
    public final static IDataConverter<Integer> STATUS_CODE_CONVERTER = new IDataConverter<Integer>() {
        @Override
        public Integer convert(Data data) throws Exception {
            if (data == null) {
                throw new IllegalStateException("error while processing request");
            }

            return data.getStatusCode();
        }
    };

    private final Context context;
    private final HttpRequest httpRequest;
    private final IDataConverter<T> converter;

    /**
     * Both stay null unless set; null credentials still produce the bare key prefix in the
     * Authorization header.
     */
    private Map<String, String> parameterValues;
    private Credentials credentials;

    private SocsavHttpRequestBuilder(Context context, IDataConverter<T> converter, HttpRequest httpRequest) {
        this.context = context;
        this.converter = converter;
        this.httpRequest = httpRequest;
    }

    /**
     * Each call returns a new builder, so no builder state is shared between requests.
     */
    public static <T> SocsavHttpRequestBuilder<T> getRequestBuilder(Context context, IDataConverter<T> converter,
            HttpRequest httpRequest) {
        return new SocsavHttpRequestBuilder<T>(context, converter, httpRequest);
    }

    /**
     * The setters return this for chaining and only take effect if called before toRequest.
     */
    public SocsavHttpRequestBuilder<T> setParameterValues(Map<String, String> parameterValues) {
        this.parameterValues = parameterValues;
        return this;
    }

    public SocsavHttpRequestBuilder<T> setCredentials(Credentials credentials) {
        this.credentials = credentials;
        return this;
    }

    public BaseHttpRequest<T> toRequest() {
        // Parameter values are substituted into the URL before the method is examined.
        Uri.Builder urlBuilder = HttpRequestUtil.formatUrl(httpRequest, parameterValues);
        final String url = urlBuilder.toString();

        final BaseHttpRequest<T> request;
        // A method other than GET, POST, PUT or DELETE throws IllegalStateException, so a new
        // method needs its own case; every case passes the application context rather than the
        // caller's context.
        switch (httpRequest.method) {
            case GET:
                request = HttpGetRequestBuilder.getRequestBuilder().
                        buildRequest(context.getApplicationContext(), url, converter);
                break;
            case POST:
                request = HttpPostRequestBuilder.getRequestBuilder().
                        buildRequest(context.getApplicationContext(), url, converter);
                break;
            case PUT:
                request = HttpPutRequestBuilder.getRequestBuilder().
                        buildRequest(context.getApplicationContext(), url, converter);
                break;
            case DELETE:
                request = HttpDeleteRequestBuilder.getRequestBuilder().
                        buildRequest(context.getApplicationContext(), url, converter);
                break;
            default:
                throw new IllegalStateException("Unsupported method");
        }

        // The model's headers go on first and Authorization is added after them.
        HttpRequestUtil.applyHeaders(request, httpRequest);

        // Always use Socsav Authorization header.
        addAuthorizationHeader(request, credentials);

        return request;
    }

    public static void addAuthorizationHeader(BaseHttpRequest<?> httpRequest, Credentials credentials) {

        String clientKey = "YOUR_APP_ID|YOUR_APP_SECRET";

        UberLog.e("TRACING_SERVICE_METHODS", "OLD " + httpRequest.getUrl());

        // Construct base authentication header value
        StringBuilder sb = new StringBuilder(String.format(AUTH_HEADER_PREFIX_FORMAT, clientKey));

        // LOGIN_TYPE picks which id is sent. For FB the user part is also skipped when the user is
        // not logged in, while TGT and GGL only need non-null credentials; any other value leaves
        // just the key prefix.
        if (Credentials.LOGIN_TYPE.equals("FB")) {
            // Append user credentials if user is logged in.
            if (credentials != null && credentials.isLoggedIn()) {
                String accessToken = credentials.getAccessToken();
                String id = credentials.getFbId();
                sb.append(String.format(AUTH_HEADER_USER_CREDENTIALS_FORMAT, accessToken, id, Credentials.LOGIN_TYPE));
            }
        }
        else if (Credentials.LOGIN_TYPE.equals("TGT")) {
            if (credentials != null) {
                String accessToken = credentials.getAccessToken();
                String id = credentials.getTgtId();
                sb.append(String.format(AUTH_HEADER_USER_CREDENTIALS_FORMAT, accessToken, id, Credentials.LOGIN_TYPE));
            }
        }
        else if (Credentials.LOGIN_TYPE.equals("GGL")) {
            if (credentials != null) {
                String accessToken = credentials.getAccessToken();
                String id = credentials.getGoogleCartwheelId();
                sb.append(String.format(AUTH_HEADER_USER_CREDENTIALS_FORMAT, accessToken, id, Credentials.LOGIN_TYPE));
            }
        }

        String authValue = sb.toString();
        UberLog.v(LOG_TAG, "Adding Authorization header");
        httpRequest.addHeader("Authorization", authValue);
    }

}

/*
 * Chooses the POST request implementation at build time: the java.net class when
 * HttpUtil.isUsingJavaNet is true, otherwise the Apache one. Both receive the same context, url
 * and converter.
 */
package com.lanvenix.http.request;

import android.content.Context;

import com.lanvenix.http.HttpUtil;
import com.lanvenix.http.apache.ApacheHttpPostRequest;
import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.javanet.JavaNetHttpPostRequest;

/**
 * Builds {@link HttpPostRequest}s on java.net, or on Apache HttpClient where java.net is not used
 * (see {@link HttpUtil#isUsingJavaNet()}). The builder holds no state, so one instance is shared.
 */
public final class HttpPostRequestBuilder {

    private static final HttpPostRequestBuilder INSTANCE = new HttpPostRequestBuilder();

    private HttpPostRequestBuilder() {
    }

    public static HttpPostRequestBuilder getRequestBuilder() {
        return INSTANCE;
    }

    public <Result> HttpPostRequest<Result> buildRequest(Context context, String url, IDataConverter<Result> converter) {
        // Evaluated on every call rather than stored, so each new request follows the setting in
        // force when it is built.
        if (HttpUtil.isUsingJavaNet()) {
            return new JavaNetHttpPostRequest<Result>(context, url, converter);
        }
        return new ApacheHttpPostRequest<Result>(context, url, converter);
    }
}

/*
 * Chooses the GET request implementation at build time: the java.net class when
 * HttpUtil.isUsingJavaNet is true, otherwise the Apache one. Both receive the same context, url
 * and converter.
 */
package com.lanvenix.http.request;

import android.content.Context;

import com.lanvenix.http.HttpUtil;
import com.lanvenix.http.apache.ApacheHttpGetRequest;
import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.javanet.JavaNetHttpGetRequest;

/**
 * Builds {@link HttpGetRequest}s on java.net, or on Apache HttpClient where java.net is not used
 * (see {@link HttpUtil#isUsingJavaNet()}). The builder holds no state, so one instance is shared.
 */
public final class HttpGetRequestBuilder {

    private static final HttpGetRequestBuilder INSTANCE = new HttpGetRequestBuilder();

    private HttpGetRequestBuilder() {
    }

    public static HttpGetRequestBuilder getRequestBuilder() {
        return INSTANCE;
    }

    public <Result> HttpGetRequest<Result> buildRequest(Context context, String url, IDataConverter<Result> converter) {
        // Evaluated on every call rather than stored, so each request follows the setting in force
        // when it is built.
        if (HttpUtil.isUsingJavaNet()) {
            return new JavaNetHttpGetRequest<Result>(context, url, converter);
        }
        return new ApacheHttpGetRequest<Result>(context, url, converter);
    }
}

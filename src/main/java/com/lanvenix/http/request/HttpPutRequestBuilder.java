/*
 * Chooses the PUT request implementation at build time: the java.net class when
 * HttpUtil.isUsingJavaNet is true, otherwise the Apache one. Both receive the same context, url
 * and converter.
 */
package com.lanvenix.http.request;

import android.content.Context;

import com.lanvenix.http.HttpUtil;
import com.lanvenix.http.apache.ApacheHttpPutRequest;
import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.javanet.JavaNetHttpPutRequest;

/**
 * Builds {@link HttpPutRequest}s on java.net, or on Apache HttpClient where java.net is not used
 * (see {@link HttpUtil#isUsingJavaNet()}). The builder holds no state, so one instance is shared.
 */
public final class HttpPutRequestBuilder {

    private static final HttpPutRequestBuilder INSTANCE = new HttpPutRequestBuilder();

    private HttpPutRequestBuilder() {
    }

    public static HttpPutRequestBuilder getRequestBuilder() {
        return INSTANCE;
    }

    public <Result> HttpPutRequest<Result> buildRequest(Context context, String url, IDataConverter<Result> converter) {
        // Evaluated on every call rather than stored, so each request follows the setting in force
        // when it is built.
        if (HttpUtil.isUsingJavaNet()) {
            return new JavaNetHttpPutRequest<Result>(context, url, converter);
        }
        return new ApacheHttpPutRequest<Result>(context, url, converter);
    }
}

/*
 * Chooses the DELETE request implementation at build time: the java.net class when
 * HttpUtil.isUsingJavaNet is true, otherwise the Apache one. Both receive the same context, url
 * and converter.
 */
package com.lanvenix.http.request;

import android.content.Context;

import com.lanvenix.http.HttpUtil;
import com.lanvenix.http.apache.ApacheHttpDeleteRequest;
import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.javanet.JavaNetHttpDeleteRequest;

/**
 * Builds {@link HttpDeleteRequest}s on java.net, or on Apache HttpClient where java.net is not used
 * (see {@link HttpUtil#isUsingJavaNet()}). The builder holds no state, so one instance is shared.
 */
public final class HttpDeleteRequestBuilder {

    private static final HttpDeleteRequestBuilder INSTANCE = new HttpDeleteRequestBuilder();

    private HttpDeleteRequestBuilder() {
    }

    public static HttpDeleteRequestBuilder getRequestBuilder() {
        return INSTANCE;
    }

    public <Result> HttpDeleteRequest<Result> buildRequest(Context context, String url, IDataConverter<Result> converter) {
        // The check runs on every call, so each request follows the setting in force when it is
        // built.
        if (HttpUtil.isUsingJavaNet()) {
            return new JavaNetHttpDeleteRequest<Result>(context, url, converter);
        }
        return new ApacheHttpDeleteRequest<Result>(context, url, converter);
    }
}

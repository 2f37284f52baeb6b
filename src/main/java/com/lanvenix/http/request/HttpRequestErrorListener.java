package com.lanvenix.http.request;

import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;

/**
 * Handles a response whose status code is not one of the request's valid status codes. The
 * value returned becomes the result of the fetch, and the request records no error of its own.
 *
 * @param <Result> the result type of the request.
 */
public interface HttpRequestErrorListener<Result> {

    /**
     * Called by the Apache HTTP implementation.
     */
    Result onHandleBadResponseCode(BaseHttpRequest<Result> request, HttpResponse response);

    /**
     * Called by the java.net implementation.
     */
    Result onHandleBadResponseCode(BaseHttpRequest<Result> request, HttpURLConnection connection);
}

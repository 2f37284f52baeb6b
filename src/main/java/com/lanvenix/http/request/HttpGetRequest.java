package com.lanvenix.http.request;

/**
 * An HTTP GET request. Built by {@link HttpGetRequestBuilder}.
 *
 * @param <Result> the result type of the request.
 */
public interface HttpGetRequest<Result> extends BaseHttpRequest<Result> {
}

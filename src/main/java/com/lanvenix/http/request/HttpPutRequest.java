package com.lanvenix.http.request;

/**
 * An HTTP PUT request. Built by {@link HttpPutRequestBuilder}.
 *
 * @param <Result> the result type of the request.
 */
public interface HttpPutRequest<Result> extends BaseHttpRequest<Result> {
}

package com.lanvenix.http.request;

/**
 * An HTTP DELETE request. Built by {@link HttpDeleteRequestBuilder}.
 *
 * @param <Result> the result type of the request.
 */
public interface HttpDeleteRequest<Result> extends BaseHttpRequest<Result> {
}

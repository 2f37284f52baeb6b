package com.lanvenix.http.request;

/**
 * An HTTP POST request. Built by {@link HttpPostRequestBuilder}.
 *
 * @param <Result> the result type of the request.
 */
public interface HttpPostRequest<Result> extends BaseHttpRequest<Result> {
}

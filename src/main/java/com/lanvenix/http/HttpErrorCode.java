package com.lanvenix.http;

/**
 * Why a request failed; carried by {@link HttpError}.
 */
public enum HttpErrorCode {
    /** The url or converter was missing or not valid, so the request was never sent. */
    INVALID_REQUEST,
    /** The request was cancelled through its cancellation listener. */
    REQUEST_CANCELLED,
    /** The device had no connected network. */
    NO_NETWORK,
    /** The connection or the exchange with the server failed. */
    PROTOCOL_EXCEPTION,
    /** The server answered with a status code that is not one of the valid ones. */
    UNEXPECTED_HTTP_RESPONSE_STATUS,
    /** The converter failed to turn the response into a result. */
    EXCEPTION_WHILE_CONVERTING
}

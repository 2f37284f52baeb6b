package com.lanvenix.util.http;

import com.elvivik.socsav.util.http.HttpErrorException;
import com.lanvenix.http.HttpError;
import com.lanvenix.http.request.BaseHttpRequest;
import com.lanvenix.uberutils.UberLog;
import com.lanvenix.util.Box;
import com.lanvenix.util.Empty;
import com.lanvenix.util.Failure;
import com.lanvenix.util.Full;

import java.util.Map;

import org.json.JSONObject;

/**
 * Shared Utilities for using UberHttpRequest
 */
public final class UberHttpRequestUtil {
    private UberHttpRequestUtil() {}

    /**
     * Attempt to fetch result for the supplied logTag and http request
     * @param logTag tag to use for logging
     * @param httpRequest request to execute
     * @param <T> data type returned
     * @return failure if there was an exception or error message, empty if request cannot be resolved, full if request resolve successfully
     */
    public static <T> Box<T> attemptToFetchResult(String logTag, BaseHttpRequest<T> httpRequest) {
        // The String cast selects the private overload; a bare null would be ambiguous between
        // this and the JSONObject version.
        return attemptToFetchResult(logTag, httpRequest, (String)null);
    }

    /**
     * Attempt to fetch result for the supplied logTag and http request
     * @param logTag tag to use for logging
     * @param httpRequest request to execute
     * @param postBodyJson json request data
     * @param <T> data type returned
     * @return failure if there was an exception or error message, empty if request cannot be resolved, full if request resolve successfully
     */
    public static <T> Box<T> attemptToFetchResult(String logTag, BaseHttpRequest<T> httpRequest, JSONObject postBodyJson) {
        // A null JSON object sends no body. Otherwise its text form becomes the post body.
        return attemptToFetchResult(logTag, httpRequest, postBodyJson!=null?postBodyJson.toString():null);
    }

    /**
     * Attempt to fetch result for the supplied logTag and http request
     * @param logTag tag to use for logging
     * @param httpRequest request to execute
     * @param requestBody JSON string request data
     * @param <T> data type returned
     * @return failure if there was an exception or error message, empty if request cannot be resolved, full if request resolve successfully
     */
    private static <T> Box<T> attemptToFetchResult(String logTag, BaseHttpRequest<T> httpRequest, String requestBody) {
        Box<T> box;
        try {
            // The body is set only when one is given.
            if(requestBody != null) {
                httpRequest.setPostBody(requestBody);
            }
            T payload = httpRequest.fetchResult();
            // The error is checked before the payload, so a request that has both an error and a
            // payload yields Failure.
            HttpError error = httpRequest.getError();
            if (error!=null) {
                UberLog.e(logTag, "Error fetching data: %s", error.toString(), error.getCause());
                box = new Failure<T>(new HttpErrorException(error));
            } else if (payload!=null) {
                box = new Full<T>(payload);
            } else {
                box = new Empty<T>();
            }
        } catch (Exception e) {
            // Any exception, including one from setPostBody, becomes a Failure. Nothing is
            // rethrown to the caller.
            UberLog.e(logTag, "Problem fetching data: %s", e.getMessage(), e);
            box = new Failure<T>(e);
        }
        return box;
    }


    /**
     * Headers are added in map iteration order, and a null map throws. Only the exact pair
     * Accept-Encoding: gzip is dropped; both the key and value comparisons are case-sensitive.
     */
    public static void applyHeaders(String logTag, BaseHttpRequest<?> httpRequest, Map<String, String> headers) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if(header.getKey().equals("Accept-Encoding") && "gzip".equals(header.getValue())) {
                // don't echo gzip back to server, it disables transparent gzip decoding
                UberLog.v(logTag, "Dropping gzip request header to prevent disabling of transparent gzip", header.getKey(), header.getValue());
            } else {
                UberLog.v(logTag, "Adding header: %s with value %s", header.getKey(), header.getValue());
                httpRequest.addHeader(header.getKey(), header.getValue());
            }
        }
    }
}

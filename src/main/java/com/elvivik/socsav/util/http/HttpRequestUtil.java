/*
 * Turns an HttpRequest template into concrete request pieces by filling ${key} placeholders from a
 * parameter map. formatPostBody substitutes into the post body and parses the result as JSON.
 * formatUrl fills the URL path and the query parameters. parseAndApplyHost rebuilds a parsed
 * request with another host's scheme and authority, and the header helpers copy or apply the
 * template's headers.
 */
package com.elvivik.socsav.util.http;

import android.net.Uri;

import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.util.LogTagUtil;
import com.elvivik.socsav.util.ParameterStringUtils;
import com.lanvenix.http.request.BaseHttpRequest;
import com.lanvenix.uberutils.UberLog;
import com.lanvenix.uberutils.json.JSONValidator;
import com.lanvenix.util.Box;
import com.lanvenix.util.Full;
import com.lanvenix.util.http.UberHttpRequestUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestUtil {
    private static final String LOG_TAG = LogTagUtil.getLogTag(HttpRequestUtil.class);
    
    private HttpRequestUtil() {}
    
    public static JSONObject formatPostBody(HttpRequest httpRequest, Map<String, String> parameterValues) throws JSONException {
        String result = httpRequest.postBody;
        if (parameterValues != null) {
            for (Map.Entry<String, String> parameterValue : parameterValues.entrySet()) {
                // Each entry replaces every ${key} occurrence in turn. Placeholders with no entry
                // stay in the text that the JSON parser receives.
                result = ParameterStringUtils.substituteParameters(result, parameterValue.getKey(), parameterValue.getValue());
            }
        }
        JSONObject postBodyJson = new JSONObject(result);
        
        return postBodyJson;
    }

    public static Uri.Builder formatUrl(HttpRequest httpRequest) {        
        return formatUrl(httpRequest, null);
    }
    
    public static Uri.Builder formatUrl(HttpRequest httpRequest, Map<String, String> parameterValues) {
        String path = httpRequest.url;
        if (httpRequest.isSupportUrlParameters()) {
            // replace fills at most one placeholder, and removes the token if it has no value. For
            // example, /a/${id}/b with id=7 becomes /a/7/b.
            path = ParameterStringUtils.replace(parameterValues, path);
        }
        
        Uri.Builder builder = Uri.parse(path).buildUpon();
        if (httpRequest.getParameterCount() > 0) {
            for (Map.Entry<String, String> p : httpRequest.getUnmodifiableParameters().entrySet()) {
                
                // Null-valued template parameters are logged and left out of the query.
                if (p.getValue() == null) {
                    UberLog.v(LOG_TAG, "Dropping parameter with key: %s because value was null", p.getKey());
                }
                else {
                    Box<String> pval = ParameterStringUtils.substitute(parameterValues, p.getValue());
                    // Empty means the value held a placeholder with no entry in parameterValues,
                    // so the parameter is dropped rather than sent with the raw token.
                    if (pval instanceof Full) {
                        builder.appendQueryParameter(p.getKey(), pval.get());
                    }
                    else {
                        UberLog.v(LOG_TAG, "Dropping parameter with key: %s and value %s because no value was set", p.getKey(), p.getValue());
                    }
                }
            }
        }
        
        return builder;
    }
    
    public static void applyHeaders(BaseHttpRequest<?> httpRequest, HttpRequest request) {
        
        if (request.getHeaderCount() > 0) {
            UberHttpRequestUtil.applyHeaders(LOG_TAG, httpRequest, request.getUnmodifiableHeaders());
        }
    }
    
    public static HttpRequest parseAndApplyHost(JSONObject httpRequestJson, JSONValidator jsonValidator, String host) throws JSONException {
        HttpRequest parsedRequest = HttpRequest.from(httpRequestJson, jsonValidator);
        
        Uri hostUri = Uri.parse(host);
        Uri.Builder uriBuilder = Uri.parse(parsedRequest.url).buildUpon();
        // Only scheme and authority come from host; the path, query and the rest keep the parsed
        // request's values.
        uriBuilder.scheme(hostUri.getScheme());
        uriBuilder.authority(hostUri.getAuthority());
        String newUrl = uriBuilder.build().toString();
        
        // Method, headers, body and parameters are carried over from the parsed request unchanged;
        // only the URL is new.
        return new HttpRequest(newUrl, parsedRequest.method, parsedRequest.getUnmodifiableHeaders(), parsedRequest.postBody, parsedRequest.getUnmodifiableParameters());
    }
    
    public static Map<String, String> extractAdditionalHeaders(HttpRequest request) {
        Map<String, String> additionalHeaders;
        // Returns null rather than an empty map when there are no headers, otherwise a mutable
        // copy the caller may extend.
        if (request.getHeaderCount() > 0) {
            additionalHeaders = new HashMap<>();
            additionalHeaders.putAll(request.getUnmodifiableHeaders());
        }
        else {
            additionalHeaders = null;
        }
        return additionalHeaders;
    }
}

/*
 * Captures a request in the form ready to send: the URL produced by HttpRequestUtil.formatUrl with
 * tracking parameters, read-only headers, and a free-form meta string. It can be written to a
 * compact JSON string and rebuilt from one with the String constructor. The public result field is
 * not set anywhere here and is left for callers to fill in. isValid only checks that the URL is
 * not blank.
 */
package com.elvivik.socsav.model;

import com.elvivik.socsav.util.http.HttpRequestUtil;
import com.lanvenix.uberutils.StringUtils;
import com.lanvenix.uberutils.json.JSONUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestInfo<T> {
    private interface Json {
        public static final String URL = "url";
        public static final String HEADERS = "headers";
        public static final String META = "meta";
    }

    private String url;
    private final Map<String, String> headers;
    private String metaData;
    public T result;

    public HttpRequestInfo(HttpRequest httpRequest, Map<String, String> trackingParameters, String metaData) {
        this.url = HttpRequestUtil.formatUrl(httpRequest, trackingParameters).toString();
        // null when the source request has no headers. Otherwise it is a read-only view of that
        // request's map.
        this.headers = httpRequest.getUnmodifiableHeaders();
        this.metaData = metaData;
    }

    public HttpRequestInfo(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);
        this.url = JSONUtils.optJSONString(jsonObject, Json.URL);
        JSONObject headersJson = jsonObject.optJSONObject(Json.HEADERS);
        // Headers are null when the JSON has no headers object.
        this.headers = headersJson != null ? com.lanvenix.util.json.JSONUtils.jsonObjectToMap(headersJson) : null;
        this.metaData = JSONUtils.optJSONString(jsonObject, Json.META);
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getMetaData() {
        return metaData;
    }

    /**
     * A request rebuilt from JSON without a url key fails this check.
     */
    public boolean isValid() {
        return !StringUtils.isBlank(url);
    }

    private JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put(Json.URL, url);
        jsonObject.put(Json.HEADERS, com.lanvenix.util.json.JSONUtils.maptoJsonObject(headers));
        jsonObject.put(Json.META, metaData);

        return jsonObject;
    }

    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }

    /**
     * Pretty-prints with an indent of 4 spaces and returns "{}" if building the JSON fails.
     */
    @Override
    public String toString() {
        String result = "{}";
        try {
            JSONObject jsonObject = toJsonObject();
            result = jsonObject.toString(4);
        } catch (JSONException e) {
            //no-op
        }
        return result;
    }
}

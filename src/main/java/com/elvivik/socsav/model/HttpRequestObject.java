/*
 * Minimal request description with a URL and an optional post body, read from JSON. The URL goes
 * through the validator, while postBody is read directly and is null when absent.
 */
package com.elvivik.socsav.model;

import com.lanvenix.uberutils.json.JSONUtils;
import com.lanvenix.uberutils.json.JSONValidator;

import org.json.JSONObject;

public class HttpRequestObject {
    public static class Json {
        public static final String URL = "url";
        public static final String POST_BODY = "postBody";
    }

    public final String url;
    public final String postBody;

    public HttpRequestObject(JSONObject httpRequestJson, JSONValidator jsonValidator) {
        this.postBody = JSONUtils.optJSONString(httpRequestJson, Json.POST_BODY);
        this.url = jsonValidator.getJsonString(httpRequestJson, Json.URL, true);
    }
}

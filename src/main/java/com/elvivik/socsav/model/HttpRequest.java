/*
 * Describes an HTTP request (URL, method, headers, parameters, post body) that can be built in
 * code, from JSON, or from a Parcel. In JSON, headers and parameters come as JSON-encoded strings.
 * These are parsed into maps and stored in static caches keyed by the raw string, so requests with
 * the same headers string share one map instance. Parameters are copied out of the cache because
 * setParameter changes them. The Parcel constructor must read fields in the order writeToParcel
 * writes them.
 */
package com.elvivik.socsav.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.lanvenix.uberutils.json.JSONValidator;
import com.lanvenix.util.BundleUtils;
import com.lanvenix.util.json.JSONUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest implements Parcelable {
    public static class Json {
        public static final String URL = "url";
        public static final String METHOD = "method";
        public static final String HEADERS = "headers";
        public static final String PARAMETERS  = "parameters";
    }

    public static enum Method {
        GET, PUT, POST, DELETE;

        /**
         * Unrecognised names fall back to GET. Matching is case-sensitive, so "post" also becomes
         * GET.
         */
        public static Method fromString(String s) {
            Method result = GET;
            try {
                result = valueOf(s);
            } catch (IllegalArgumentException e) {
                //no-op
            }
            return result;
        }
    }

    public String url;
    public final Method method;
    private final Map<String, String> headers;
    private Map<String, String> parameters;
    public final String postBody;
    private boolean supportUrlParameters;

    /**
     * Static and shared by every instance. Headers maps are handed out by reference and only
     * exposed through getHeader, getHeaderCount and the read-only view.
     */
    private static final Map<String, Map<String, String>> headersCache = new HashMap<String, Map<String, String>>();
    private static final Map<String, Map<String, String>> parametersCache = new HashMap<String, Map<String, String>>();

    /**
     * Returns the cached map for a string seen before. Otherwise it parses the string as a JSON
     * object, converts it to a map and stores it. A null string gives null.
     */
    private static Map<String, String> getCachedMap(String map, Map<String, Map<String, String>> cache) throws JSONException {
        Map<String, String> returnVal = null;
        if (map != null) {
                if (cache.containsKey(map)) {
                    returnVal = cache.get(map);
                } else {
                    String copiedJsonString = new String(map);
                    JSONObject jObj = new JSONObject(copiedJsonString);
                    returnVal = JSONUtils.jsonObjectToMap(jObj);
                    cache.put(copiedJsonString, returnVal);
                }
        }
        return returnVal;
    }

    private static Map<String, String> getHeadersMap(String mapAsString) throws JSONException {
        return getCachedMap(mapAsString, headersCache);
    }

    private static Map<String, String> getParametersMap(String mapAsString) throws JSONException {
        return getCachedMap(mapAsString, parametersCache);
    }

    /**
     * Starts with empty mutable maps, so setParameter works on a request made this way.
     */
    public HttpRequest(String url) {
        this(url, Method.GET, new HashMap<String, String>(), null, new HashMap<String, String>());
    }

	/**
	 * supportUrlParameters keeps its default of false here.
	 */
	public HttpRequest(String url, Method method, Map<String, String> headers, String postBody, Map<String, String> parameters) {
		this.url = url;
		this.method = method;
		this.headers = headers;
        this.parameters = parameters;
        this.postBody = postBody;
	}

    public HttpRequest(String url, Method method, Map<String, String> headers, String postBody, Map<String, String> parameters, boolean supportUrlParameters) {
        this.url = url;
        this.method = method;
        this.headers = headers;
        this.parameters = parameters;
        this.postBody = postBody;
        this.supportUrlParameters = supportUrlParameters;
    }

	public HttpRequest(JSONObject httpRequestJson, JSONValidator jsonValidator) throws JSONException {
	    this.url = jsonValidator.getJsonString(httpRequestJson, Json.URL, false);
	    String methodAsString = com.lanvenix.uberutils.json.JSONUtils.optJSONString(httpRequestJson, Json.METHOD);
	    this.method = methodAsString != null ? Method.fromString(methodAsString) : Method.GET;
	    String headersJsonAsString = jsonValidator.getJsonString(httpRequestJson, Json.HEADERS, null, false);
	    this.headers = getHeadersMap(headersJsonAsString);

        String parametersjsonasstring = jsonValidator.getJsonString(httpRequestJson, Json.PARAMETERS, null, false);
        // The method decides where parameters go: GET and DELETE get only the parameters map, PUT
        // gets only postBody, and POST gets both. For example, POST with parameters
        // "{\"k\":\"v\"}" sets parameters to {k=v} and postBody to that same string.
        if (parametersjsonasstring != null && (method == Method.GET || method == Method.DELETE || method == Method.POST)) {
            // Copied so that setParameter on this request cannot change the cached map that other
            // requests share.
            parameters = new HashMap<String, String>(getParametersMap(parametersjsonasstring));
        } else {
            parameters = null;
        }

        if (parametersjsonasstring != null && (method == Method.POST || method == Method.PUT)) {
            postBody = parametersjsonasstring;
        } else {
            postBody = null;
        }

        supportUrlParameters = false;
	}

	public String getHeader(String header) {
		return headers != null ? headers.get(header) : null;
	}

	public int getHeaderCount() {
		return headers != null ? headers.size() : 0;
	}

	public Map<String, String> getUnmodifiableHeaders() {
	    return headers != null ? Collections.unmodifiableMap(headers) : null;
	}

    public String getParameter(String paramKey) {
        return parameters != null? parameters.get(paramKey) : null;
    }

    /**
     * parameters must not be null. Requests parsed from JSON as PUT, or without parameters, have
     * none, so call setParameterMap first.
     */
    public void setParameter(String paramKey, String value) {
        parameters.put(paramKey, value);
    }

    public void setParameterMap(Map<String, String> paramMap) {
        this.parameters = paramMap;
    }

	public int getParameterCount() {
		return parameters!= null ? parameters.size() : 0;
	}

	public Map<String, String> getUnmodifiableParameters() {
	    return parameters != null ? Collections.unmodifiableMap(parameters) : null;
	}


    public boolean isSupportUrlParameters() {
        return supportUrlParameters;
    }

    public void setSupportUrlParameters(boolean supportUrlParameters) {
        this.supportUrlParameters = supportUrlParameters;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        // The method is stored by its ordinal and read back through Method.values(), so both sides
        // depend on the same constant order.
        dest.writeInt(method.ordinal());
        // Maps are sent as Bundles through BundleUtils and rebuilt with bundleToMap when read.
        dest.writeBundle(BundleUtils.mapToBundle(headers));
        dest.writeBundle(BundleUtils.mapToBundle(parameters));
        dest.writeString(postBody);
        dest.writeInt(supportUrlParameters? 1 : 0);
    }

    @Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

    /**
     * Reflective, so url, both maps, postBody and supportUrlParameters all affect equality and
     * hash.
     */
    @Override
    public boolean equals(Object obj) {
        return EqualsBuilder.reflectionEquals(this, obj);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

	/**
	 * Returns null for null JSON instead of throwing.
	 */
	public static HttpRequest from(JSONObject httpRequestJson, JSONValidator jsonValidator) throws JSONException {
		return httpRequestJson != null ? new HttpRequest(httpRequestJson, jsonValidator) : null;
	}

    public static final Creator<HttpRequest> CREATOR = new Creator<HttpRequest>() {
        @Override
        public HttpRequest createFromParcel(Parcel in) {
            return new HttpRequest(in);
        }
        @Override
        public HttpRequest[] newArray(int size) {
            return new HttpRequest[size];
        }
    };

    protected HttpRequest(Parcel parcel) {
        this.url = parcel.readString();
        this.method = Method.values()[parcel.readInt()];
        Bundle headersBundle = parcel.readBundle();
        this.headers = BundleUtils.bundleToMap(headersBundle);
        Bundle parametersBundle = parcel.readBundle();
        this.parameters = BundleUtils.bundleToMap(parametersBundle);
        this.postBody = parcel.readString();
        this.supportUrlParameters = parcel.readInt()  == 1? true : false;
    }
}

/*
 * Base for Apache requests that send a body: a request carries at most one of form parameters, a
 * String body or an InputStream body, and the setters enforce this by throwing
 * IllegalStateException on a second kind. String and stream bodies require the Content-Type header
 * to be set first. When the request is built, the chosen payload becomes the entity of the method
 * object that subclasses create.
 */
package com.lanvenix.http.apache;

import android.content.Context;

import com.lanvenix.http.cache.DataUtils;
import com.lanvenix.http.converter.IDataConverter;

import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;

public abstract class ApacheEntityEnclosingRequest<Result> extends ApacheHttpRequest<Result> {
	
	private List<NameValuePair> parameters = null;
	private String postBody = null;
	private InputStream postBodyStream = null;

	public ApacheEntityEnclosingRequest(Context context, String url, IDataConverter<Result> converter) {
		super(context, url, converter);
		// Requests that carry a body are not cached by default.
		setUsingCache(false);
	}

	@Override
	public final List<NameValuePair> getPostParameters() {
		return parameters;
	}

	@Override
	public final void setPostParameters(List<NameValuePair> parameters) {
		// A null or empty list is ignored rather than clearing parameters set earlier.
		if (parameters == null || parameters.isEmpty()) {
			return;
		}
		// Parameters and a String body are mutually exclusive; the conflict is reported to
		// whichever setter is called second.
		if (postBody != null) {
			throw new IllegalStateException("Unable to set both parameters and post body");
		}
		this.parameters = parameters;
	}
	
	@Override
	public final void setPostBody(String postBody) {
		// An empty string is ignored, so it neither sets a body nor triggers the exclusivity or
		// Content-Type checks.
		if (postBody == null || postBody.length() == 0) {
			return;
		}
		if (parameters != null) {
			throw new IllegalStateException("Unable to set both parameters and post body");
		}
		if (postBodyStream != null) {
			throw new IllegalStateException("Unable to set both String and InputStream post bodies");
		}
		
		// The body is sent with the declared Content-Type, so the header must already be present.
		final String contentType = this.getHeader(HTTP.CONTENT_TYPE);
		if (contentType == null || contentType.length() == 0) {
			throw new IllegalStateException("Must set Content-Type header prior to setting post body");
		}
		
		this.postBody = postBody;
	}

	@Override
	public final void setPostBody(InputStream postBodyStream) {
		// Unlike the String overload, a null stream is not skipped; it still runs the checks and
		// stores null.
		if (parameters != null) {
			throw new IllegalStateException("Unable to set both parameters and post body");
		}
		if (postBody != null) {
			throw new IllegalStateException("Unable to set both String and InputStream post bodies");
		}
		
		final String contentType = this.getHeader(HTTP.CONTENT_TYPE);
		if (contentType == null || contentType.length() == 0) {
			throw new IllegalStateException("Must set Content-Type header prior to setting post body");
		}
		
		this.postBodyStream = postBodyStream;
	}

	@Override
	public final String getPostBody() {
		return postBody;
	}
	
	@Override
	protected final HttpUriRequest buildHttpUriRequest(String url) throws Exception {
		HttpEntityEnclosingRequestBase requestBase = buildEntityEnclosingRequestBase(url);
		HttpEntity requestHttpEntity = null;
		// When building, a String body wins over a stream and a stream over form parameters; with
		// none of them the request goes out without an entity.
		if (postBody != null) {
			requestHttpEntity = new StringEntity(postBody, HTTP.UTF_8);
		}
		else if (postBodyStream != null) {
			// The whole stream is read into memory here, so it is consumed on the first build.
			byte[] data = DataUtils.readBytes(postBodyStream);
			requestHttpEntity = new ByteArrayEntity(data);
		}
		else if (parameters != null && parameters.size() > 0) {
			requestHttpEntity = new UrlEncodedFormEntity(parameters);
		}
		if (requestHttpEntity != null) {
			requestBase.setEntity(requestHttpEntity);
		}
		return requestBase;
	}
	
	@Override
	public String getUniqueIdentifier() {
		// The identifier is the URL followed by the String body or the ISO-8859-1 form encoding of
		// the parameters; a stream body adds nothing, so stream requests to one URL share an
		// identifier.
		StringBuilder stringBuilder = new StringBuilder(url);
		if (postBody != null) {
			stringBuilder.append(postBody);
		}
		else if (parameters != null && parameters.size() > 0) {
			stringBuilder.append(URLEncodedUtils.format(parameters, HTTP.ISO_8859_1));
		}
		return stringBuilder.toString();
	}
	
	/**
	 * Subclasses return the concrete method object (POST, PUT) for the given URL.
	 */
	protected abstract HttpEntityEnclosingRequestBase buildEntityEnclosingRequestBase(String url);
}

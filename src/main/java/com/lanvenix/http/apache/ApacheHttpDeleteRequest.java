/*
 * Apache-client DELETE request: it adds no body, and only supplies an HttpDelete for the URL when
 * the shared base class builds the request.
 */
package com.lanvenix.http.apache;

import android.content.Context;

import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.request.HttpDeleteRequest;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpUriRequest;

public class ApacheHttpDeleteRequest<Result> extends ApacheHttpRequest<Result> implements HttpDeleteRequest<Result> {

	public ApacheHttpDeleteRequest(Context context, String url, IDataConverter<Result> converter) {
		super(context, url, converter);
		// Deletes are never cached by default, matching the body-carrying requests.
		setUsingCache(false);
	}

	@Override
	protected HttpUriRequest buildHttpUriRequest(String url) {
		return new HttpDelete(url);
	}
}

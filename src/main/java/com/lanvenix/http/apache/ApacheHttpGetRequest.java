/*
 * Apache-client GET request that only supplies an HttpGet for the URL to the shared base class and
 * leaves caching at the base class default.
 */
package com.lanvenix.http.apache;

import android.content.Context;

import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.request.HttpGetRequest;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class ApacheHttpGetRequest<Result> extends ApacheHttpRequest<Result> implements HttpGetRequest<Result> {
	
	public ApacheHttpGetRequest(Context context, String url, IDataConverter<Result> converter) {
		super(context, url, converter);
	}

	@Override
	protected HttpUriRequest buildHttpUriRequest(String url) {
		return new HttpGet(url);
	}
}

/*
 * Apache-client PUT request; the body handling and caching setting come from
 * ApacheEntityEnclosingRequest, and this class only chooses HttpPut as the method object that
 * receives the entity.
 */
package com.lanvenix.http.apache;

import android.content.Context;

import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.request.HttpPutRequest;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPut;

public class ApacheHttpPutRequest<Result> extends ApacheEntityEnclosingRequest<Result> implements HttpPutRequest<Result> {
	
	public ApacheHttpPutRequest(Context context, String url, IDataConverter<Result> converter) {
		super(context, url, converter);
	}

	@Override
	protected HttpEntityEnclosingRequestBase buildEntityEnclosingRequestBase(String url) {
		return new HttpPut(url);
	}
}

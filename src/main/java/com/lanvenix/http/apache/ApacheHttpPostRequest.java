/*
 * Apache-client POST request; the body, parameter and content-type rules come from
 * ApacheEntityEnclosingRequest, and this class only chooses HttpPost as the method object.
 */
package com.lanvenix.http.apache;

import android.content.Context;

import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.request.HttpPostRequest;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;

public class ApacheHttpPostRequest<Result> extends ApacheEntityEnclosingRequest<Result> implements HttpPostRequest<Result> {

    public ApacheHttpPostRequest(Context context, String url, IDataConverter<Result> converter) {
        super(context, url, converter);
    }

    @Override
    protected HttpEntityEnclosingRequestBase buildEntityEnclosingRequestBase(String url) {
        return new HttpPost(url);
    }
}

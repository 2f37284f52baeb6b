/*
 * Sends an HTTP PUT; it differs from the POST request only in the method name it supplies.
 */
package com.lanvenix.http.javanet;

import android.content.Context;

import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.request.HttpPutRequest;

public class JavaNetHttpPutRequest<Result> extends JavaNetOutputRequest<Result> implements HttpPutRequest<Result> {

    public JavaNetHttpPutRequest(final Context context, final String url, final IDataConverter<Result> dataConverter) {
        super(context, url, dataConverter);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanvenix.http.javanet.JavaNetHttpRequest#getRequestMethodType()
     */
    @Override
    protected String getRequestMethodType() {
        // This is called from the base constructor before this class's constructor body runs, so
        // it must not read instance fields.
        return "PUT";
    }
}

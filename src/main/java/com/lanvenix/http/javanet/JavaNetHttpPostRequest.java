/*
 * Sends an HTTP POST; JavaNetOutputRequest supplies the body handling, the output setting and the
 * disabled cache, and this class only names the method that the base sets on the connection.
 */
package com.lanvenix.http.javanet;

import android.content.Context;

import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.request.HttpPostRequest;

public class JavaNetHttpPostRequest<Result> extends JavaNetOutputRequest<Result> implements HttpPostRequest<Result> {

    public JavaNetHttpPostRequest(final Context context, final String url, final IDataConverter<Result> dataConverter) {
        super(context, url, dataConverter);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanvenix.http.javanet.JavaNetHttpRequest#getRequestMethodType()
     */
    @Override
    protected String getRequestMethodType() {
        return "POST";
    }
}

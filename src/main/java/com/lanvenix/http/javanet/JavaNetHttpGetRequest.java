/*
 * Sends an HTTP GET over java.net by filling in the three hooks the base request reads while it is
 * built: the cache is on and output is off, so no request body is written.
 */
package com.lanvenix.http.javanet;

import android.content.Context;

import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.request.HttpGetRequest;

/**
 * Will perform a HTTP GET operation using {@link java.net}.
 * 
 * 
 * @param <Result>
 */
public class JavaNetHttpGetRequest<Result> extends JavaNetHttpRequest<Result> implements HttpGetRequest<Result> {

    public JavaNetHttpGetRequest(final Context context, final String url, final IDataConverter<Result> dataConverter) {
        super(context, url, dataConverter);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanvenix.http.javanet.JavaNetHttpRequest#shouldUseCache()
     */
    @Override
    protected boolean shouldUseCache() {
        // The base constructor passes this value to setUsingCache; of the request classes here,
        // only GET turns the cache on.
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanvenix.http.javanet.JavaNetHttpRequest#getRequestMethodType()
     */
    @Override
    protected String getRequestMethodType() {
        return "GET";
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanvenix.http.javanet.JavaNetHttpRequest#isDoingOutput()
     */
    @Override
    protected boolean isDoingOutput() {
        // With output off, fetchResultFromNetwork never calls writeRequest, whose base version
        // throws.
        return false;
    }
}

/*
 * Sends an HTTP DELETE over java.net by filling in the three hooks the base request reads while it
 * is built: the cache is off and output is off, so no request body is written.
 */
package com.lanvenix.http.javanet;

import android.content.Context;

import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.request.HttpDeleteRequest;

/**
 * Will perform a HTTP DELETE operation using {@link java.net}.
 * 
 * 
 * @param <Result>
 */
public class JavaNetHttpDeleteRequest<Result> extends JavaNetHttpRequest<Result> implements HttpDeleteRequest<Result> {

    public JavaNetHttpDeleteRequest(final Context context, final String url, final IDataConverter<Result> dataConverter) {
        super(context, url, dataConverter);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanvenix.http.javanet.JavaNetHttpRequest#shouldUseCache()
     */
    @Override
    protected boolean shouldUseCache() {
        // The base constructor passes this value to setUsingCache, so a delete is set up without
        // the cache.
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanvenix.http.javanet.JavaNetHttpRequest#getRequestMethodType()
     */
    @Override
    protected String getRequestMethodType() {
        return "DELETE";
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanvenix.http.javanet.JavaNetHttpRequest#isDoingOutput()
     */
    @Override
    protected boolean isDoingOutput() {
        return false;
    }
}

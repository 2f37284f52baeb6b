/*
 * Shared base for requests that send a body: output is on, the cache is off, and the caller sets
 * one body source before the fetch. The body can be form parameters URL-encoded into the string
 * body, a caller-supplied string, or a stream, and the setters reject mixing them. During the
 * fetch, fetchResultFromNetwork calls writeRequest to copy the body into the connection, and
 * getUniqueIdentifier adds the string body to the request's identity.
 */
package com.lanvenix.http.javanet;

import android.content.Context;

import com.lanvenix.http.cache.DataUtils;
import com.lanvenix.http.converter.IDataConverter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.protocol.HTTP;

/**
 * Base class for all {@link com.lanvenix.http.request.HttpRequest} that send data to the remote server.
 * 
 *
 * @param <Result>
 */
public abstract class JavaNetOutputRequest<Result> extends JavaNetHttpRequest<Result> {

    /**
     * Parameters also fill postBody, so after setPostParameters both fields are non-null.
     */
    private List<NameValuePair> parameters = null;
    private String postBody = null;
    private InputStream postBodyStream = null;

    public JavaNetOutputRequest(final Context context, final String url, final IDataConverter<Result> dataConverter) {
        super(context, url, dataConverter);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanvenix.http.javanet.JavaNetHttpRequest#isDoingOutput()
     */
    @Override
    protected boolean isDoingOutput() {
        return true;
    }

    /**
     * Will never use cache.
     */
    @Override
    protected boolean shouldUseCache() {
        return false;
    }

    @Override
    public final List<NameValuePair> getPostParameters() {
        return this.parameters;
    }

    @Override
    public final void setPostParameters(final List<NameValuePair> nameValuePairs) {
        // A null or empty list is ignored and leaves earlier state unchanged.
        if (nameValuePairs != null && !nameValuePairs.isEmpty()) {
            if (this.postBody != null) {
                throw new IllegalStateException("Unable to set both parameters and post body");
            }
            this.parameters = nameValuePairs;
            // The form content type is added, and the encoded parameters become postBody, so
            // writeRequest and getUniqueIdentifier see them as a string; for example, pairs a=1
            // and b="x y" encode to a=1&b=x+y.
            addHeader(HTTP.CONTENT_TYPE, URLEncodedUtils.CONTENT_TYPE);
            this.postBody = URLEncodedUtils.format(this.parameters, HTTP.ISO_8859_1);
            if (this.postBody != null && this.urlConnection != null) {
                // Fixed-length mode takes a byte count rather than a character count; it is
                // skipped when the connection could not be built.
                this.urlConnection.setFixedLengthStreamingMode(this.postBody.getBytes().length);
            }
        }
    }

    @Override
    public final void setPostBody(final String postBody) {
        // A null or empty string returns at once without any of the checks below.
        if (postBody != null && postBody.length() != 0) {
            if (this.parameters != null) {
                throw new IllegalStateException("Unable to set both parameters and post body");
            } else if (this.postBodyStream != null) {
                throw new IllegalStateException("Unable to set both String and InputStream post bodies");
            }
            // Only the parameter setter adds a content type itself, so a string body needs one
            // added through addHeader first.
            String currentContentType = getHeader(HTTP.CONTENT_TYPE);
            if (currentContentType == null || currentContentType.length() == 0) {
                throw new IllegalStateException("Must set " + HTTP.CONTENT_TYPE + " header prior to setting post body");
            }
            this.postBody = postBody;
            if (this.urlConnection != null) {
                this.urlConnection.setFixedLengthStreamingMode(this.postBody.getBytes().length);
            }
        }
    }

    @Override
    public final void setPostBody(final InputStream in) {
        if (this.parameters != null) {
            throw new IllegalStateException("Unable to set both parameters and post body");
        } else if (this.postBody != null) {
            throw new IllegalStateException("Unable to set both String and InputStream post bodies");
        }
        String currentContentType = getHeader(HTTP.CONTENT_TYPE);
        if (currentContentType == null || currentContentType.length() == 0) {
            throw new IllegalStateException("Must set " + HTTP.CONTENT_TYPE + " header prior to setting post body");
        }
        // Unlike the string setters, this fixes no streaming length.
        this.postBodyStream = in;
    }

    @Override
    public final String getPostBody() {
        return this.postBody;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanvenix.http.javanet.JavaNetHttpRequest#writeRequest(java.io.OutputStream)
     */
    @Override
    protected void writeRequest(OutputStream os) throws IOException {
        // A string body is written if present, otherwise the stream is copied; flush runs in
        // either case.
        if (this.postBody != null) {
            byte[] bytes = this.postBody.getBytes();
            os.write(this.postBody.getBytes(), 0, bytes.length);
        } else if (this.postBodyStream != null) {
            DataUtils.copyBytes(this.postBodyStream, os);
        }
        os.flush();
    }

    /**
     * Identifies the request by its url followed by the post body, if any.
     */
    @Override
    public String getUniqueIdentifier() {
        // Two requests to the same url with different string bodies get different identifiers; a
        // stream body does not change the identifier.
        StringBuilder builder = new StringBuilder(this.url);
        if (this.postBody != null) {
            builder.append(this.postBody);
        }
        return builder.toString();
    }
}

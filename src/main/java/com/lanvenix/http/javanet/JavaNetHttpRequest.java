package com.lanvenix.http.javanet;

import android.content.Context;

import com.lanvenix.http.HttpError;
import com.lanvenix.http.HttpErrorCode;
import com.lanvenix.http.HttpUtil;
import com.lanvenix.http.R;
import com.lanvenix.http.cache.Data;
import com.lanvenix.http.cache.DataUtils;
import com.lanvenix.http.cache.JavaNetHttpData;
import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.request.HttpRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Provides a base class for using {@link java.net} to perform all of the different HTTP operations.
 * 
 * 
 * @param <Result>
 */
public abstract class JavaNetHttpRequest<Result> extends HttpRequest<Result> {

    /**
     * Set at the start of every fetch, even one that fails, so getResponseHeader only rejects
     * calls made before any fetch.
     */
    private boolean requestPerformed = false;

    protected final HttpURLConnection urlConnection;

    protected abstract boolean isDoingOutput();

    protected abstract String getRequestMethodType();

    /**
     * Subclass overrides of shouldUseCache, getRequestMethodType and isDoingOutput run here,
     * before subclass fields are initialized, so they must return constants.
     */
    protected JavaNetHttpRequest(final Context context, final String uri, final IDataConverter<Result> dataConverter) {
        super(context, uri, dataConverter);

        // initialize state
        setUsingCache(shouldUseCache());
        // Null when buildUrl returns null or opening the connection fails; in the second case
        // error is set as well.
        this.urlConnection = buildUrlConnection();
    }

    /**
     * Builds the url connection used for this request. If building the url connection was not successful the error member variable will be set to reflect the reason why.
     *
     * @return the instance of the <tt>{@link HttpURLConnection}</tt> established based on the url.
     */
    protected final HttpURLConnection buildUrlConnection() {
        HttpURLConnection urlConnection = null;
        final URL myURL = buildUrl();
        if (myURL != null) {
            try {
                urlConnection = (HttpURLConnection) myURL.openConnection();
                urlConnection.setRequestMethod(getRequestMethodType());
                urlConnection.setDoOutput(isDoingOutput());
            } catch (final IOException e) {
                // If setRequestMethod fails after the connection opened, the partly configured
                // connection is still returned along with the error.
                error = new HttpError(HttpErrorCode.PROTOCOL_EXCEPTION, "Error opening connection", e);
            }
        }

        return urlConnection;
    }

    /**
     * Doesn't try to read the response from the cache.
     */
    @Override
    public Result fetchResultFromNetwork() {
        requestPerformed = true;
        Result result = null;
        if (!HttpUtil.isConnected(context)) {
            error = new HttpError(HttpErrorCode.NO_NETWORK, "No network connectivity");
        } else if (this.urlConnection == null) {
            if (error == null) {
                error = new HttpError(HttpErrorCode.PROTOCOL_EXCEPTION, "Error opening connection");
            }
        } else {
            // Timeouts must be applied before connect; applying them here picks up values set
            // after construction.
            setupConnection();
            // Cancellation is checked before connecting and again after the response code arrives,
            // so a cancel skips both caching and conversion.
            if (this.isCancelled()) {
                error = new HttpError(HttpErrorCode.REQUEST_CANCELLED, "Cancelled");
            } else {
                try {
                    this.urlConnection.connect();
                    // The body must be written after connect and before getResponseCode, because
                    // reading the response code ends the request phase.
                    if (urlConnection.getDoOutput()) {
                        writeRequest(urlConnection.getOutputStream());
                    }

                    int responseCode = this.urlConnection.getResponseCode();
                    if (!isResponseCodeValid(responseCode)) {
                        result = handleBadResponseCode(responseCode);
                        // The error stream is closed to release the connection's resources, even
                        // when an error listener supplied a result.
                        DataUtils.closeStream(this.urlConnection.getErrorStream());
                    } else if (this.isCancelled()) {
                        error = new HttpError(HttpErrorCode.REQUEST_CANCELLED, "Cancelled");
                    } else {
                        JavaNetHttpData data = new JavaNetHttpData(this.urlConnection, responseCode, this.defaultEncoding);
                        // Data is cached before conversion. If convertData reports a failure
                        // through error, the entry is removed so an unconvertible response is not
                        // served from the cache.
                        writeToCache(data);
                        result = convertData(data);
                        if (this.error != null) {
                            removeUrlFromCache();
                        }
                    }
                } catch (final IOException e) {
                    // Failures are reported through error and never thrown to the caller.
                    error = new HttpError(HttpErrorCode.PROTOCOL_EXCEPTION, "Error processing request", e);
                } catch (Exception e) {
                    error = new HttpError(HttpErrorCode.PROTOCOL_EXCEPTION, "Unexpected error processing request", e);
                } finally {
                    // Runs on every path that reached the try block, including cancellation after
                    // the response.
                    this.urlConnection.disconnect();
                }

            }
        }

        return result;
    }

    @Override
    public void addHeader(final String name, final String value) {
        // Header changes are silently dropped when no connection could be built.
        if (this.urlConnection != null) {
            this.urlConnection.addRequestProperty(name, value);
        }
    }

    @Override
    public String getHeader(final String name) {
        // Returns a request header, not a response header; see getResponseHeader for those.
        return this.urlConnection != null ? this.urlConnection.getRequestProperty(name) : null;
    }

    /**
     * Retrieves the response header field as defined by {@link HttpURLConnection}. See its javadoc for more information on how this value is derived.
     * 
     * @param name the name of the header field
     * @return the value of the response header field containing name; <tt>null</tt> if the header does not exist
     * @throws IllegalStateException when the request has not yet been performed
     * @see HttpURLConnection#getHeaderField(String)
     */
    @Override
    public String getResponseHeader(final String name) {
        if (!requestPerformed) {
            throw new IllegalStateException("Request has not been performed");
        }
        return this.urlConnection.getHeaderField(name);
    }

    /**
     * By default throws an <tt>IllegalStateException</tt>. Should be overridden in situations where output is expected from the HTTP operation. See {@link #isDoingOutput()}.
     * 
     * @param os the output stream
     * @throws IOException if an IO error occurs while writing the request
     */
    protected void writeRequest(OutputStream os) throws IOException {
        // Called only when the connection's doOutput is true, so subclasses whose isDoingOutput
        // returns true must override this.
        throw new IllegalStateException("Connection not configured for output");
    }

    /**
     * Called when the response code returned from the HTTP server is not valid. If an error listener is set, the result is delegated to it. Otherwise, unless the
     * response code is a 204 (no content), the error instance variable is set indicating the error.
     *
     * @param responseCode the HTTP response code
     * @return the result from the error listener, otherwise <tt>null</tt>
     */
    protected Result handleBadResponseCode(int responseCode) {
        Result result = null;

        // An error listener takes over completely and gets the raw connection; no error is set
        // here in that case. Without a listener, a 204 yields a null result and no error.
        if (this.errorListener != null) {
            result = this.errorListener.onHandleBadResponseCode(this, this.urlConnection);
        } else if (HttpURLConnection.HTTP_NO_CONTENT != responseCode) {
            error = new HttpError(HttpErrorCode.UNEXPECTED_HTTP_RESPONSE_STATUS, getContext().getString(R.string.status_code_not_valid, responseCode));
        }

        return result;
    }

    /**
     * Sets up the connection prior to connecting.
     *
     */
    private void setupConnection() {
        this.urlConnection.setConnectTimeout(httpTimeout);
        this.urlConnection.setReadTimeout(this.httpTimeout);
    }

    protected abstract boolean shouldUseCache();

    /**
     * Writes the data to the cache, taking into account the HTTP response header information to determine for how long it is cached.
     */
    public final void writeToCache(JavaNetHttpData data) {
        // Headers can only shorten the configured interval, never extend it.
        final long expirationInterval = getExpirationInterval(cacheExpirationInterval);
        final Data cachedData = super.writeToCache(data, expirationInterval);
        // When the cache returns a different instance than the one passed in, it is attached to
        // data.
        if (cachedData != data) {
            data.setCachedData(cachedData);
        }
    }

    /**
     * Looks at the HTTP header information to determine how long a particular result should live in the cache.
     *
     * @param defaultExpirationInterval the default expiration interval if no information is found in the header
     * @return the interval, in milliseconds.
     */
    private long getExpirationInterval(final long defaultExpirationInterval) {
        long expirationInterval = defaultExpirationInterval;
        // When cache directives are ignored, the default is returned without reading any headers.
        if (!this.ignoringCacheDirectives) {
            boolean expirationIntervalFound = false;
            long cacheControlInterval = -1;
            long expiresInterval = -1;

            String value = this.urlConnection.getHeaderField("Cache-Control");
            if (value != null) {
                cacheControlInterval = processCacheControl(value);
                if (cacheControlInterval >= 0) {
                    expirationIntervalFound = true;
                }
            }

            // Expires is consulted only when Cache-Control is missing or gives a negative value.
            if (!expirationIntervalFound) {
                value = this.urlConnection.getHeaderField("Expires");
                if (value != null) {
                    expiresInterval = processExpires(value);
                }
            }

            // Use cache control first
            if (!expirationIntervalFound) {
                // Here the Expires value replaces the Cache-Control value; it is -1 if Expires was
                // missing, which leaves the default in place.
                cacheControlInterval = expiresInterval;
            }

            // Use the header interval if it's lower than the default
            if (cacheControlInterval >= 0 && cacheControlInterval < expirationInterval) {
                // Example: default 100 and header value 40 gives 40; header value 250 keeps 100.
                expirationInterval = cacheControlInterval;
            }
        }
        return expirationInterval;
    }
}

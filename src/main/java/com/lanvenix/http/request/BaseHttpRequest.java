package com.lanvenix.http.request;

import android.content.Context;

import com.lanvenix.http.HttpError;
import com.lanvenix.http.converter.IDataConverter;

import java.io.InputStream;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Contract for a request that reads, downloads, converts and caches one result. fetchResult
 * returns null on failure, and getError then holds the cause.
 */
public interface BaseHttpRequest<Result> {
  /**
   * Fetches result. Returns cached data if allowed and available.
   * Otherwise tries network.
   * @return result parsed from cache, retrieved data or null if not retrieved by any of the above means.
   */
  public Result fetchResult();

  /**
   * Gets the URL for this query
   */
  public String getUrl();

  /**
   * Get a unique identifier for this request.
   * Will return the URL by default. Override if you are doing
   * POST request that is different each time it is submitted.
   * e.g. if you are sending timestamps
   */
  public String getUniqueIdentifier();

  /**
   * Get error set by most recent call to fetchResult
   */
  public HttpError getError();

  /**
   * Forcibly set the latest error
   */
  public void setError(HttpError error);

  /**
   * Age in milliseconds after which cached data counts as expired. HttpRequest defaults this to
   * one day.
   */
  public void setExpirationInterval(long expirationThreshold);

  /**
   * Gets the age of the returned data beyond which the server
   * should be queried for new data
   */
  public long getExpirationInterval();

  /**
   * Gets the minimum expiration interval based on the data's Cache-Control and Expires headers
   * The minimum of this and the provided expiration interval is used when writing
   * to cache.
   * The minimum expiration interval defaults to 0 (which is less than any provided expiration interval)
   */
  public long getMinimumExpirationInterval();

  /**
   * Listener for request errors; may be null.
   */
  public void setHttpRequestErrorListener(HttpRequestErrorListener<Result> errorListener);

  public HttpRequestErrorListener<Result> getHttpRequestErrorListener();

  /**
   * Sets the buffer size used when reading data from the webserver
   */
  public void setHttpBufferSize(int httpBufferSize);

  /**
   * Buffer size used when reading the response; HttpRequest defaults it to 8192.
   */
  public int getHttpBufferSize();

  /**
   * Gets the timeout in milliseconds for retrieving data from webserver
   */
  public int getHttpTimeout();

  /**
   * Sets the timeout in milliseconds for retrieving data from webserver
   */
  public void setHttpTimeout(int timeout);

  /**
   * Gets array containing valid HTTP status codes
   */
  public int[] getValidStatusCodes();

  /**
   * Sets the list of valid status codes. Status codes not in this list cause errors
   */
  public void setValidStatusCodes(int[] validStatusCodes);

  /**
   * Sets whether to use the cache
   */
  public void setUsingCache(boolean usingCache);

  /**
   * Checks if cache will be read
   */
  public boolean isReadingCache();

  /**
   * Sets whether to read from the cache
   */
  public void setReadingCache(boolean readingCache);

  /**
   * Checks if the cache will be written to
   */
  public boolean isWritingCache();

  /**
   * Sets whether to write to the cache
   */
  public void setWritingCache(boolean writingCache);

  /**
   * Checks whether errors can be cached
   */
  public boolean isCachingErrors();

  /**
   * Sets whether the cache should store HttpErrors
   */
  public void setCachingErrors(boolean cachingErrors);

  /**
   * Checks whether this request will ignore cache related headers
   * eg Cache-Control and Expires
   * @return flag indicating whether this request ignores cache headers
   */
  boolean isIgnoringCacheDirectives();

  /**
   * Sets whether this request should ignore cache related headers
   * eg Cache-Control and Expires
   */
  void setIgnoringCacheDirectives(boolean ignoringCacheDirectives);

  /**
   * Checks whether stale data can be returned. If false, requires fresh data
   */
  public boolean isAllowStaleReturnData();

  /**
   * Sets whether stale data can be returned. If false, requires fresh data
   */
  public void setAllowStaleReturnData(boolean allowStaleReturnData);

  /**
   * Gets the default encoding used to decode response with no encoding specified
   */
  public String getDefaultEncoding();

  /**
   * Sets default encoding to use for responses without encoding
   */
  public void setDefaultEncoding(String defaultEncoding);

  /**
   * Turns cached or downloaded Data into a Result. HttpRequest flags a request built with a null
   * converter as INVALID_REQUEST.
   */
  public IDataConverter<Result> getConverter();

  public void setConverter(IDataConverter<Result> converter);

  public void addHeader(String headerName, String headerValue);

  public String getHeader(String headerName);

  /**
   * Looks up a header from the server's response, not from the outgoing request.
   */
  public String getResponseHeader(String headerName);

  /**
   * HttpRequest throws IllegalStateException here, so only subclasses that send a body accept POST
   * parameters.
   */
  List<NameValuePair> getPostParameters();

  void setPostParameters(List<NameValuePair> params);

  /**
   * Convenient method for accessing the (Application) Context
   */
  public Context getContext();

  /**
   * Polled before work starts; returning true ends the fetch with REQUEST_CANCELLED and a null
   * result.
   */
  public interface OnCheckCancellationListener {
    /**
     * Return true to signal that the request should be cancelled
     */
    boolean onCheckCancellation();
  }

  /**
   * With no listener set, a request is never treated as cancelled.
   */
  public void setOnCheckCancellationListener(OnCheckCancellationListener listener);

  /**
   * As with POST parameters, HttpRequest throws unless a subclass overrides the body methods.
   */
  String getPostBody();

  void setPostBody(String postBody);

  void setPostBody(InputStream postBody);

}

package com.lanvenix.http.apache;

import android.content.Context;

import com.lanvenix.http.HttpError;
import com.lanvenix.http.HttpErrorCode;
import com.lanvenix.http.HttpUtil;
import com.lanvenix.http.R;
import com.lanvenix.http.cache.ApacheHttpData;
import com.lanvenix.http.cache.Data;
import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.request.HttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/******************************************************************************
 * The base class for Android generating request using the Apache Client.
 *
 * @param <Result> the response object type.
 *
 *****************************************************************************/
public abstract class ApacheHttpRequest<Result> extends HttpRequest<Result> {

  private static final String ILLEGAL_STATE_POST_REQUEST_MESSAGE = "This method can only be used in the Context of an HttpPostRequest.";

  /**
   * Shared by every request; replaced only through setSchemeRegistry.
   */
  private static SchemeRegistry schemeRegistry = null;

  /**
   * One pooled manager is shared by all requests and threads. Each fetch builds its own client on
   * top of it.
   */
  private static ClientConnectionManager clientConnectionManager = null;

  private final List<Header> requestHeaders;

  /**
   * Set at the start of every fetch, even one that ends in an error, so getResponseHeader can tell
   * "never run" from "no headers".
   */
  private boolean requestPerformed = false;

  private Header[] responseHeaders = null;

  static {
    // The static block installs the default registry, which also creates the connection manager.
    // fetchResultFromNetwork uses that manager without a null check.
    SchemeRegistry schemeRegistry = new SchemeRegistry();
    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
    setSchemeRegistry(schemeRegistry);
  }

  public ApacheHttpRequest(Context context, String url, IDataConverter<Result> converter) {
    super(context, url, converter);
    requestHeaders = new ArrayList<Header>();
    buildUrl();
    // Every request asks for gzip. ApacheHttpData unwraps the body only when the response's
    // Content-Encoding is exactly "gzip".
    addHeader("Accept-Encoding", "gzip");
  }

  /**
   * Replaces the scheme registry. By default schemes 'http' and 'https' are registered. When the
   * registry is changed the existing client connection manager is shut down and a new one is
   * created.
   *
   * @param schemeRegistry the schema registry to set.
   */
  public static void setSchemeRegistry(SchemeRegistry schemeRegistry) {
    ApacheHttpRequest.schemeRegistry = schemeRegistry;
    // The old manager is shut down before it is replaced, so its pooled connections are released
    // rather than left open.
    if (clientConnectionManager != null) {
      clientConnectionManager.shutdown();
    }
    // The params are empty, so the new manager uses the library's default pool limits.
    HttpParams params = new BasicHttpParams();
    clientConnectionManager = new ThreadSafeClientConnManager(params,
        ApacheHttpRequest.schemeRegistry);
  }

  /**
   * Fetches a Result from the network.
   *
   * @return a result, or null with the error set.
   */
  @Override
  protected Result fetchResultFromNetwork() {
    // Set before the network check, so a failed or cancelled fetch still counts as performed.
    requestPerformed = true;

    // source of data to process.
    Result result = null;

    // if we are not connected to the network then return error
    if (!HttpUtil.isConnected(context)) {
      error = new HttpError(HttpErrorCode.NO_NETWORK, "No network connectivity");
    } else {
      // close expired connections.
      clientConnectionManager.closeExpiredConnections();
      // set timeout parameters
      HttpParams httpParams = new BasicHttpParams();
      // A timeout of zero or less leaves the library defaults in place.
      if (httpTimeout > 0) {
        HttpConnectionParams.setSoTimeout(httpParams, httpTimeout);
        HttpConnectionParams.setConnectionTimeout(httpParams, httpTimeout);
      }

      HttpConnectionParams.setSocketBufferSize(httpParams, httpBufferSize);
      DefaultHttpClient httpClient = new DefaultHttpClient(clientConnectionManager, httpParams);

      // Cookies persist across requests only when the cookie manager supplies a store.
      final CookieStore cookieStore = ApacheCookieManager.getCookieStore();
      if (cookieStore != null) {
        httpClient.setCookieStore(cookieStore);
      }
      ApacheCredentialManager.getInstance().updateCredentials(
          httpClient.getCredentialsProvider());

      try {
        // create the http request and add any header we may have
        HttpUriRequest httpRequest = buildHttpUriRequest(url);

        // Headers are sent in the order they were added. Repeated names are all sent, not
        // replaced.
        for (Header h : requestHeaders) {
          httpRequest.addHeader(h);
        }

        // check if we are canceled. If so then flag and get out of here
        if (isCancelled()) {
          // Cancellation is checked before executing, so a cancelled request makes no network
          // call.
          error = new HttpError(HttpErrorCode.REQUEST_CANCELLED, "Cancelled");
        } else {
          // execute the http request and get the http response.
          HttpResponse httpResponse = httpClient.execute(httpRequest);

          // get the HTTP response status code
          int responseCode = httpResponse.getStatusLine().getStatusCode();

          // validate the http status code response code
          boolean validHttpStatus = isResponseCodeValid(responseCode);

          // check if we are cancelled
          if (isCancelled()) {
            // Cancellation is checked again after the response arrives. The result stays null and
            // no cache write happens.
            error = new HttpError(HttpErrorCode.REQUEST_CANCELLED, "Cancelled");
            final HttpEntity entity = httpResponse.getEntity();
            if (entity != null) {
              entity.consumeContent();
            }
          } else if (validHttpStatus) {
            // build the data from the http response
            ApacheHttpData data = new ApacheHttpData(url, httpResponse, defaultEncoding);

            // write the data to the cache.
            writeToCache(data);

            // Order matters here. writeToCache attaches the cached copy first, so the converter
            // reads from the cache instead of the live stream. Content is consumed only after
            // conversion.
            result = convertData(data);

            // Releases the response entity so its connection can return to the pool.
            data.consumeContent();

            responseHeaders = data.getHeaders();

            // If conversion set an error, the entry just written is removed so an unusable body is
            // not served from the cache later.
            if (error != null) {
              removeUrlFromCache();
            }
          } else {
            // The entity is consumed even on a bad status so the pooled connection is released.
            result = handleBadResponseCode(httpResponse);
            final HttpEntity entity = httpResponse.getEntity();
            if (entity != null) {
              entity.consumeContent();
            }
          }
        }
      } catch (IOException e) {
        // Any failure leaves the result null with the error set, so callers check error rather
        // than catch.
        error = new HttpError(HttpErrorCode.PROTOCOL_EXCEPTION, "Error processing request", e);
      } catch (Exception e) {
        error = new HttpError(HttpErrorCode.PROTOCOL_EXCEPTION,
            "Unexpected error processing request", e);
      }
    }

    return result;
  }

  protected abstract HttpUriRequest buildHttpUriRequest(String url) throws Exception;

  /**
   * With a listener, its return value is cast without checking. Without one, a 204 yields a null
   * result and no error.
   */
  protected Result handleBadResponseCode(HttpResponse response) {
    Result result = null;
    if (errorListener != null) {
      result = (Result) errorListener.onHandleBadResponseCode(this, response);
    } else {
      final int statusCode = response.getStatusLine().getStatusCode();
      // 204 (No Content) is not reported as an error
      if (204 != statusCode) {
        // the status code response is not valid so return an error.
        error = new HttpError(HttpErrorCode.UNEXPECTED_HTTP_RESPONSE_STATUS,
            getContext().getString(R.string.status_code_not_valid, statusCode));
      }
    }
    return result;
  }

  /**
   * Write the data to the cache. This method will parse the response header and use the cache
   * expiration time if one is available. If not, the configured expiration interval is used.
   * </p> The cached data is then attached by calling
   * {@link ApacheHttpData#setCachedData(com.lanvenix.http.cache.Data)}.
   *
   * @see com.lanvenix.http.cache.CacheData
   *
   * @param apacheHttpData the data to write to the cache.
   */
  public final void writeToCache(ApacheHttpData apacheHttpData) {
    // determine how long this object should live in the cache.
    long cacheExpirationInterval = getExpirationInterval(apacheHttpData.getHeaders());
    final Data cachedData = super.writeToCache(apacheHttpData, cacheExpirationInterval);
    apacheHttpData.setCachedData(cachedData);
  }

  /**
   * Adds a header that is sent on the http request.
   *
   * @param header header name.
   * @param value  header value.
   */
  @Override
  public void addHeader(String header, String value) {
    requestHeaders.add(new BasicHeader(header, value));
  }

  /**
   * Returns the header value from the request.
   *
   * @param header the header name.
   * @return the header value or null if not set.
   */
  @Override
  public String getHeader(String header) {
    String value = null;
    for (Header h : requestHeaders) {
      if (header.equalsIgnoreCase(h.getName())) {
        value = h.getValue();
        break;
      }
    }
    return value;
  }

  /**
   * Returns the header value from the response.
   *
   * @param header the header name.
   * @return the header value or null if not set.
   * @throws IllegalStateException if the request has not been performed.
   */
  @Override
  public String getResponseHeader(String header) {
    if (!requestPerformed) {
      throw new IllegalStateException("Request has not been performed");
    }

    String value = null;
    if (responseHeaders != null) {
      for (Header h : responseHeaders) {
        if (header.equalsIgnoreCase(h.getName())) {
          value = h.getValue();
          break;
        }
      }
    }
    return value;
  }

  /**
   * Not supported by this request; always throws a runtime exception. Only post requests
   * accept a post body.<p/>
   *
   * @param postBody the post body to set.
   */
  @Override
  public void setPostBody(String postBody) {
    throw new IllegalStateException(ILLEGAL_STATE_POST_REQUEST_MESSAGE);
  }

  /**
   * Not supported by this request; always throws a runtime exception. Only post requests
   * accept a post body.<p/>
   *
   * @param postBody the post body to set.
   */
  @Override
  public void setPostBody(InputStream postBody) {
    throw new IllegalStateException(ILLEGAL_STATE_POST_REQUEST_MESSAGE);
  }

  /**
   * Parses the response HTTP headers to determine the cache expiration interval of the data. By
   * default it tries as follows
   * - If the header "Cache-Control" yields a max age then use it.
   * - Otherwise, if the header "Expires" exists then use its interval.
   * The result is only used if it is smaller than the cache expiration interval set on this
   * class; otherwise that interval is returned. Cache directives are skipped when they are
   * being ignored.
   *
   * @param headers HTTP response headers.
   * @return the cache expiration interval based on the HTTP response headers.
   */
  private long getExpirationInterval(Header[] headers) {
    // Response headers can only shorten the configured interval, never extend it.
    long cacheExpirationInterval = this.cacheExpirationInterval;
    if (ignoringCacheDirectives || headers == null || headers.length == 0) {
      return cacheExpirationInterval;
    }

    long maxAge = -1;
    long cacheMaxAge = -1;
    long expireMaxAge = -1;
    boolean haveCacheMaxAge = false;

    // The loop stops at the first Cache-Control header giving a max age of zero or more. Such a
    // header wins over Expires wherever Expires appears.
    for (int i = 0; !haveCacheMaxAge && i < headers.length; i++) {
      Header header = headers[i];
      String name = header.getName();
      if ("Cache-Control".equalsIgnoreCase(name)) {
        cacheMaxAge = processCacheControl(header.getValue());
        if (cacheMaxAge >= 0) {
          haveCacheMaxAge = true;
        }
      } else if ("Expires".equalsIgnoreCase(name)) {
        expireMaxAge = processExpires(header.getValue());
      }
    }

    // -1 means no usable header was found. For example, configured 3600 with max-age 60 gives 60,
    // while Expires of 7200 and no max-age keeps 3600.
    maxAge = haveCacheMaxAge ? cacheMaxAge : expireMaxAge;

    // A max age of 0 is kept, making the entry expire at once.
    if (maxAge >= 0 && maxAge < cacheExpirationInterval) {
      cacheExpirationInterval = maxAge;
    }

    return cacheExpirationInterval;
  }
}

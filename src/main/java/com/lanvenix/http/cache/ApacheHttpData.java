package com.lanvenix.http.cache;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * The Apache HTTP implementation of {@link com.lanvenix.http.cache.Data}.</p>
 * The HTTP response content is released when {@link #consumeContent()} is called.</p>
 */
public class ApacheHttpData extends BaseData {

  /**
   * The response headers.
   */
  private final Header[] headers;

  /**
   * The original HTTP response.
   */
  private final HttpResponse httpResponse;

  /**
   * When set, the cached copy is read in place of the live response.
   */
  private Data cachedData;

  /**
   * Creates instance of ApacheHttpData based on specified HTTP response.</p>
   *
   * @param url             request URL.
   * @param httpResponse    HTTP response.
   * @param defaultEncoding default encoding.
   */
  public ApacheHttpData(String url, HttpResponse httpResponse, String defaultEncoding) {
    super(defaultEncoding);
    // The response must carry an entity; a null entity fails at getContentType.
    final HttpEntity entity = httpResponse.getEntity();

    this.timestamp = System.currentTimeMillis();
    this.headers = httpResponse.getAllHeaders();
    this.url = url;
    this.statusCode = httpResponse.getStatusLine().getStatusCode();
    this.httpResponse = httpResponse;

    final Header contentType = entity.getContentType();
    decodeContentType(contentType != null ? contentType.getValue() : null);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public InputStream getInputStream() throws IOException {
    InputStream res;
    // Sources are tried in order: bytes already read, the cached copy, the live entity, then an
    // empty stream.
    if (bytes != null) {
      res = new ByteArrayInputStream(bytes);
    } else if (cachedData != null) {
      res = cachedData.getInputStream();
    } else if (httpResponse != null) {
      // The live entity can be read once. Reading it after consumeContent yields no body.
      res = httpResponse.getEntity().getContent();
      if (isCompressed()) {
        res = new GZIPInputStream(res);
      }
    } else {
      res = super.getInputStream();
    }


    return res;
  }

  /**
   * Returns HTTP headers associated with the response.</p>
   *
   * @return HTTP headers associated with the response.
   */
  public Header[] getHeaders() {
    return headers;
  }

  public void setCachedData(Data cachedData) {
    // Only CacheData is kept; any other Data is ignored and reads keep using the response.
    if (cachedData instanceof CacheData) {
      this.cachedData = cachedData;
    }
  }

  public void consumeContent() {
    if (httpResponse != null) {
      try {
        httpResponse.getEntity().consumeContent();
      } catch (IOException e) {
        Log.w(LOG_TAG, "Failed to consume content", e);
      }
    }
  }

  public boolean isCompressed() {
    boolean result = false;
    // Only an exact "gzip" value counts, so a list such as "gzip, br" is not unwrapped.
    for (Header header : headers) {
      if ("Content-Encoding".equalsIgnoreCase(header.getName())) {
        if ("gzip".equalsIgnoreCase(header.getValue())) {
          result = true;
          break;
        }
      }
    }
    return result;
  }
}

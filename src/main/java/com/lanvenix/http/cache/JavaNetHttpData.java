package com.lanvenix.http.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Implementation of {@link com.lanvenix.http.cache.Data} to use when data is from the JavaSE
 * version of HttpUrlConnection.</p>
 *
 */
public class JavaNetHttpData extends BaseData {

  /**
   * HttpUrlConnection.
   */
  private final HttpURLConnection urlConnection;

  private Data cachedData;

  /**
   * Creates instance of JavaNetHttpData.</p>
   *
   * @param urlConnection   HTTP connection handle.
   * @param statusCode      HTTP status code.
   * @param defaultEncoding default encoding.
   */
  public JavaNetHttpData(HttpURLConnection urlConnection, int statusCode, String defaultEncoding) {
    super(defaultEncoding);

    this.urlConnection = urlConnection;
    this.timestamp = System.currentTimeMillis();
    this.statusCode = statusCode;

    // With a null connection, url stays null and the encoding and content type keep their
    // defaults.
    if (this.urlConnection != null) {
      this.url = this.urlConnection.getURL().toExternalForm();
      this.encoding = this.urlConnection.getContentEncoding();
      decodeContentType(this.urlConnection.getContentType());
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  public InputStream getInputStream() throws IOException {
    // Sources are tried in order: bytes already read, the cached copy, the live connection, then
    // an empty stream. Unlike ApacheHttpData, no gzip unwrapping is done here.
    return bytes != null ? new ByteArrayInputStream(bytes) :
        cachedData != null ? cachedData.getInputStream() :
            urlConnection != null ? urlConnection.getInputStream() :
                super.getInputStream();
  }

  /**
   * Only CacheData is kept; any other Data is ignored and reads keep using the connection.
   */
  public void setCachedData(Data cachedData) {
    if (cachedData instanceof CacheData) {
      this.cachedData = cachedData;
    }
  }
}

package com.lanvenix.http.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Locale;

/**
 * The base {@link Data} implementation. Contains implementation details such as parsing the
 * content type from headers.
 *
 */
public abstract class BaseData implements Data {

  /**
   * The characterset key used when parsing content headers to find the encoding type.
   */
  private static final String CHAR_SET_KEY = "charset";
  /**
   * ISO-8859-1.
   */
  public static final String ISO_8859_1 = "ISO-8859-1";
  /**
   * UTF-8.
   */
  public static final String UTF_8 = "UTF-8";
  /**
   * Default content - {@value}.
   */
  public static final String DEFAULT_CONTENT_TYPE = "text/plain";

  /**
   * Time the data was created.
   */
  protected long timestamp = 0;
  /**
   * Content type of {@link #getInputStream()}.
   */
  protected String contentType = DEFAULT_CONTENT_TYPE;
  /**
   * Encoding of the data in the InputStream.
   */
  protected String encoding = UTF_8;
  /**
   * The default encoding.
   */
  protected String defaultEncoding = UTF_8;
  /**
   * request status code.
   */
  protected int statusCode = 0;
  /**
   * request URL.
   */
  protected String url = null;
  /**
   * Data as byte array.
   */
  protected byte[] bytes = null;

  /**
   * Log tag which is set to class name.
   */
  protected String LOG_TAG;

  /**
   * Creates instance of BaseData.</p>
   *
   * @param defaultEncoding default encoding.
   */
  protected BaseData(String defaultEncoding) {
    this.defaultEncoding = defaultEncoding;
    this.encoding = defaultEncoding;
    this.contentType = DEFAULT_CONTENT_TYPE;
  }


  /**
   * Creates instance of BaseData.</p>
   *
   * @param url  request URL.
   * @param data data string.
   */
  protected BaseData(String url, String data) {
    this.contentType = DEFAULT_CONTENT_TYPE;
    // The field initializer has already set defaultEncoding to UTF-8 at this point.
    this.encoding = this.defaultEncoding;
    this.bytes = data.getBytes();
    this.timestamp = System.currentTimeMillis();
    this.url = url;
  }

  /**
   * Creates instance of BaseData.</p>
   *
   * @param url         request URL.
   * @param contentType content type.
   * @param encoding    encoding type.
   * @param timestamp   timestamp.
   */
  protected BaseData(String url, String contentType, String encoding, long timestamp) {
    this.url = url;
    this.contentType = contentType;
    this.encoding = encoding;
    this.timestamp = timestamp;

    // set the log tag to the classname.
    LOG_TAG = getClass().getSimpleName();
  }

  /**
   * Returns an array of bytes that represent the data. The bytes are read once from
   * {@link #getInputStream()} and kept.</p>
   *
   * @return the data or an empty byte array.
   */
  @Override
  public byte[] getBytes() {
    // The stream is read at most once and the array is kept for later calls.
    byte[] res;
    if (bytes != null) {
      res = bytes;
    } else {
      InputStream is = null;
      try {
        is = getInputStream();
        bytes = DataUtils.readBytes(is);
        res = bytes;
      } catch (IOException e) {
        // On a read failure the caller gets an empty array, but bytes stays null, so the next call
        // tries the stream again.
        res = new byte[0];
      } finally {
        DataUtils.closeStream(is);
      }
    }
    return res;
  }

  /**
   * Sets an array of bytes. Calling this method will overwrite any previously set values.
   *
   * @param bytes the array of bytes to set.
   */
  @Override
  public void setBytes(byte[] bytes) {
    this.bytes = bytes;
  }

  /**
   * Returns an InputStream representation of the data.
   *
   * @return InputStream representation of the data or and empty InputStream.
   */
  @Override
  public InputStream getInputStream() throws IOException {
    // With no bytes the result is an empty stream, never null.
    byte[] tempBytes = bytes != null ? bytes : new byte[]{};
    return new ByteArrayInputStream(tempBytes);
  }

  /**
   * Returns a reader over {@link #getInputStream()} using the encoding, or the default encoding
   * when none is set.
   *
   * @return a reader over the data.
   */
  @Override
  public final InputStreamReader getInputStreamReader() throws IOException {
    // A null or empty encoding falls back to the default so the reader always has a charset name.
    String temEncoding = encoding == null || encoding.length() == 0 ? defaultEncoding : encoding;
    return new InputStreamReader(getInputStream(), temEncoding);
  }

  /**
   * The status code associated with the request.
   *
   * @return the status code associated with the request.
   */
  @Override
  public int getStatusCode() {
    return statusCode;
  }

  /**
   * Returns the content timestamp.</p>
   *
   * @return the content timestamp.
   */
  @Override
  public long getTimestamp() {
    return timestamp;
  }

  /**
   * The encoding type of the data.</p>
   *
   * @return the encoding type of the data.
   */
  @Override
  public String getEncoding() {
    return encoding;
  }

  /**
   * The contentType of the data.</p>
   *
   * @return the contentType of the data.
   */
  @Override
  public String getContentType() {
    return contentType;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isFromCache() {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("timestamp = ").append('<').append(new Date(timestamp)).append('>')
        .append("timestamp = ").append('<').append(new Date(timestamp)).append('>')
        .append("contentType = ").append('<').append(contentType).append('>')
        .append("fromCache = ").append('<').append(isFromCache()).append('>').append("url = ")
        .append('<').append(url).append('>');

    return sb.toString();
  }

  /**
   * Parses the content type for values like
   * - contentType
   * - encoding
   * Sets the encoding and contentType, falling back to the default encoding.
   *
   * @param contentTypeHeader the raw contentType header.
   */
  protected void decodeContentType(String contentTypeHeader) {
    encoding = defaultEncoding;
    contentType = DEFAULT_CONTENT_TYPE;
    if (contentTypeHeader != null) {
      // "text/html; charset=utf-8" gives contentType "text/html" and encoding "UTF-8".
      String[] typeValues = contentTypeHeader.trim().split(";");
      if (typeValues.length == 1) {
        contentType = typeValues[0];
        encoding = defaultEncoding;
      } else if (typeValues.length > 1) {
        contentType = typeValues[0];
        // Only the last parameter is checked. In "text/html; charset=utf-8; q=1" the charset is
        // not found, and "charset=" with no value splits to one part and is ignored.
        String[] charSetValues = typeValues[typeValues.length - 1].trim().split("=");
        if (charSetValues.length == 2) {
          if (CHAR_SET_KEY.equalsIgnoreCase(charSetValues[0])) {
            // Locale.US keeps upper-casing independent of the device locale. An unsupported
            // charset name falls back to the default.
            encoding = charSetValues[1].trim().toUpperCase(Locale.US);
            if (encoding.length() >= 2 && encoding.startsWith("\"") && encoding.endsWith("\"")) {
              encoding = encoding.substring(1, encoding.length() - 1);
            }
            if (encoding.length() == 0 || !Charset.isSupported(encoding)) {
              encoding = defaultEncoding;
            }
          }
        }
      }
    }

    // A header such as ";charset=utf-8" leaves an empty type, which is replaced by text/plain.
    if (contentType == null || contentType.length() == 0) {
      contentType = DEFAULT_CONTENT_TYPE;
    }
    if (encoding == null || encoding.length() == 0) {
      encoding = defaultEncoding;
    }
  }
}

/*
 * Defines what converters see of a response, whether fetched live or read from disk: the body, as
 * bytes, stream or reader, and the metadata needed to interpret it.
 */
package com.lanvenix.http.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The body of one HTTP response with its metadata. The body comes from a live response
 * ({@link ApacheHttpData}, {@link JavaNetHttpData}) or from the disk cache ({@link CacheData}).
 */
public interface Data {

    /**
     * The whole body; an empty array when it cannot be read.
     */
    byte[] getBytes();

    void setBytes(byte[] bytes);

    InputStream getInputStream() throws IOException;

    /**
     * A reader over {@link #getInputStream()} using {@link #getEncoding()}.
     */
    InputStreamReader getInputStreamReader() throws IOException;

    int getStatusCode();

    /**
     * When the response was received, in ms since the epoch.
     */
    long getTimestamp();

    String getEncoding();

    String getContentType();

    /**
     * True for entries read back from disk, as CacheData shows.
     */
    boolean isFromCache();
}

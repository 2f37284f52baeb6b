/*
 * Represents one disk cache entry as Data. It carries the stored status code and interval, and
 * reads the body from its file each time a stream is requested, unless bytes are held in memory.
 */
package com.lanvenix.http.cache;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A response read back from the disk {@link Cache}. The body stays in its file and is streamed
 * from there on each {@link #getInputStream()}.
 */
public class CacheData extends BaseData {

    private final File bodyFile;
    private final long minimumExpirationInterval;

    CacheData(String url, String contentType, String encoding, long timestamp, int statusCode,
              File bodyFile, long minimumExpirationInterval) {
        super(url, contentType, encoding, timestamp);
        this.statusCode = statusCode;
        this.bodyFile = bodyFile;
        this.minimumExpirationInterval = minimumExpirationInterval;
    }

    /**
     * The expiration interval (ms) the entry was written with.
     */
    public long getMinimumExpirationInterval() {
        return minimumExpirationInterval;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Once the inherited bytes are filled they are served without touching disk. Otherwise
        // each call opens a new file stream that the caller must close.
        if (bytes != null) {
            return new ByteArrayInputStream(bytes);
        }
        return new BufferedInputStream(new FileInputStream(bodyFile));
    }

    @Override
    public boolean isFromCache() {
        return true;
    }
}

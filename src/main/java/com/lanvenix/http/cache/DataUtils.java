/*
 * Provides static helpers: copying streams through an 8 KB buffer, closing quietly, and turning an
 * HTTP Expires header into the milliseconds left until that date.
 */
package com.lanvenix.http.cache;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.apache.http.client.utils.DateUtils;

/**
 * Stream helpers and header parsing shared by the request and data classes.
 */
public final class DataUtils {

    private static final int BUFFER_SIZE = 8192;

    private DataUtils() {
    }

    /**
     * Reads the stream to its end. The stream is not closed.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyBytes(in, out);
        return out.toByteArray();
    }

    /**
     * Copies the stream to its end into out. Neither stream is closed.
     */
    public static void copyBytes(InputStream in, OutputStream out) throws IOException {
        final byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        // read returns -1 only at end of stream. A count of 0 writes nothing and the loop reads
        // again.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Closes quietly; null is allowed.
     */
    public static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // nothing more can be done with a stream that fails to close
            }
        }
    }

    /**
     * Parses an HTTP Expires date and returns the time left until then, in ms: 0 for a date in the
     * past, -1 when the value is not a date.
     */
    public static long getExpirationTime(String expiresHeader) {
        // Apache's DateUtils.parseDate returns null for text in none of its formats, so a null
        // header and an unparsable one both give -1.
        final Date expires = expiresHeader != null ? DateUtils.parseDate(expiresHeader.trim()) : null;
        if (expires == null) {
            return -1;
        }
        // A date 90 seconds ahead gives about 90000; any date already passed is clamped to 0.
        return Math.max(0, expires.getTime() - System.currentTimeMillis());
    }
}

/*
 * Stores response bodies and their metadata on disk and reads them back as CacheData that streams
 * the body file. A write first fills temporary files and only then renames them onto the live
 * names, all under the write lock. Readers holding the read lock therefore never see a
 * half-written file. File names are an MD5 of the key, and the key stored in the metadata is
 * checked on read to tell colliding keys apart. Freshness is judged on read from the stored
 * expiry, so expired entries stay on disk until overwritten or cleared.
 */
package com.lanvenix.http.cache;

import android.content.Context;
import android.util.Log;

import com.lanvenix.http.HttpUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Disk cache of HTTP responses, keyed by the request's unique identifier (its url, plus the body
 * for requests that send one). Each entry is two files in the app's cache folder: the body, and
 * its metadata (key, content type, encoding, status code, timestamp, expiry and interval).
 * <p/>
 * Writes and clears take the write side of a process-wide lock, and converters reading cached
 * bodies hold the read side ({@link #lockFilesForReading()}), so no file is replaced or deleted
 * while it is being read. The lock cannot be upgraded: a thread holding the read lock must not
 * write to or clear the cache.
 * <p/>
 * An instance holds no open files between calls.
 */
public class Cache {

    private static final String LOG_TAG = "Cache";
    private static final String FOLDER_NAME = "lanvenix-http-cache";
    private static final String BODY_SUFFIX = ".body";
    private static final String META_SUFFIX = ".meta";
    private static final String TEMP_SUFFIX = ".tmp";

    private static final String KEY = "key";
    private static final String CONTENT_TYPE = "contentType";
    private static final String ENCODING = "encoding";
    private static final String STATUS_CODE = "statusCode";
    private static final String TIMESTAMP = "timestamp";
    private static final String EXPIRES = "expires";
    private static final String INTERVAL = "interval";

    /**
     * Static, so it is shared by every instance; they all use the same folder under the app's
     * cache directory.
     */
    private static final ReentrantReadWriteLock FILES_LOCK = new ReentrantReadWriteLock();

    private final Context context;
    private final File folder;

    public Cache(Context context) {
        this.context = context;
        // Only the path is built here. The folder is created on the first write, so reads before
        // any write find no files and return null.
        this.folder = new File(context.getCacheDir(), FOLDER_NAME);
    }

    /**
     * Re-entrant; every call must be matched by {@link #unlockFilesForReading()}.
     */
    public static void lockFilesForReading() {
        FILES_LOCK.readLock().lock();
    }

    public static void unlockFilesForReading() {
        FILES_LOCK.readLock().unlock();
    }

    /**
     * Returns the stored entry as it is, fresh or expired; null when there is none.
     */
    public Data getDataForUrl(String uniqueId) {
        return readEntry(uniqueId, true);
    }

    /**
     * Returns the stored entry while it is fresh. An expired entry is returned only when
     * allowStale is set and the device is offline, so that online requests refresh it from the
     * network. Null when there is no usable entry.
     */
    public Data getDataForUrl(String uniqueId, boolean allowStale) {
        // isConnected is consulted only when allowStale is set. For example, allowStale true while
        // connected gives acceptExpired false, so an expired entry yields null.
        return readEntry(uniqueId, allowStale && !HttpUtil.isConnected(context));
    }

    /**
     * Stores the whole body of data (read to its end here) and its metadata under uniqueId. The
     * entry is fresh for expirationIntervalMs from now. A failed write leaves no entry.
     */
    public void cacheDataForUrl(Data data, String uniqueId, long expirationIntervalMs) {
        final String name = fileName(uniqueId);
        final File body = new File(folder, name + BODY_SUFFIX);
        final File meta = new File(folder, name + META_SUFFIX);
        // Temporary names sit beside the live ones in the same folder, so the renames below stay
        // within one directory.
        final File bodyTemp = new File(folder, name + BODY_SUFFIX + TEMP_SUFFIX);
        final File metaTemp = new File(folder, name + META_SUFFIX + TEMP_SUFFIX);

        FILES_LOCK.writeLock().lock();
        try {
            // A folder that cannot be made becomes an IOException, so the catch below logs it and
            // cleans up like any other write failure.
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Cannot create " + folder);
            }
            // The live body is read to its end here; the request then reads the stored copy.
            final InputStream in = data.getInputStream();
            try {
                writeFile(bodyTemp, in, null);
            } finally {
                // Closed even when the copy throws.
                DataUtils.closeStream(in);
            }

            final long now = System.currentTimeMillis();
            final Properties properties = new Properties();
            properties.setProperty(KEY, uniqueId);
            if (data.getContentType() != null) {
                properties.setProperty(CONTENT_TYPE, data.getContentType());
            }
            if (data.getEncoding() != null) {
                properties.setProperty(ENCODING, data.getEncoding());
            }
            properties.setProperty(STATUS_CODE, String.valueOf(data.getStatusCode()));
            // A timestamp of 0 or less counts as absent, and the write time is stored instead;
            // readEntry hands this value back as the entry's timestamp.
            properties.setProperty(TIMESTAMP, String.valueOf(data.getTimestamp() > 0 ? data.getTimestamp() : now));
            // Expiry is absolute wall-clock time. Caching at now = 1000000 with an interval of
            // 60000 stores 1060000. An interval of 0 or less gives an entry that is already
            // expired when read, unless expired entries are accepted.
            properties.setProperty(EXPIRES, String.valueOf(now + expirationIntervalMs));
            // The raw interval is kept so CacheData can report it through
            // getMinimumExpirationInterval.
            properties.setProperty(INTERVAL, String.valueOf(expirationIntervalMs));
            writeFile(metaTemp, null, properties);

            // readEntry needs both live files, and this runs under the write lock, so readers see
            // the new pair only once both renames are done. A rename onto a live name replaces the
            // older entry for the key.
            rename(bodyTemp, body);
            rename(metaTemp, meta);
        } catch (IOException e) {
            Log.w(LOG_TAG, "Failed to cache " + uniqueId, e);
            // All four files go, so a failure after the body rename leaves neither a mismatched
            // half nor the previous entry for this key.
            delete(bodyTemp, metaTemp, body, meta);
        } finally {
            FILES_LOCK.writeLock().unlock();
        }
    }

    public void clearCacheForUrl(String uniqueId) {
        final String name = fileName(uniqueId);
        FILES_LOCK.writeLock().lock();
        try {
            // Both files are removed; readEntry would already report no entry if either one were
            // missing.
            delete(new File(folder, name + META_SUFFIX), new File(folder, name + BODY_SUFFIX));
        } finally {
            FILES_LOCK.writeLock().unlock();
        }
    }

    public void clearCache() {
        FILES_LOCK.writeLock().lock();
        try {
            // listFiles gives null when the folder does not exist yet, which means nothing to
            // clear. Leftover temporary files are deleted along with the entries.
            final File[] files = folder.listFiles();
            if (files != null) {
                delete(files);
            }
        } finally {
            FILES_LOCK.writeLock().unlock();
        }
    }

    /**
     * Nothing stays open between calls, so there is nothing to release.
     */
    public void close() {
    }

    private Data readEntry(String uniqueId, boolean acceptExpired) {
        final String name = fileName(uniqueId);
        final File body = new File(folder, name + BODY_SUFFIX);
        final File meta = new File(folder, name + META_SUFFIX);
        final Properties properties = new Properties();

        // The lock covers only the metadata parse. CacheData opens the body later, so a converter
        // streaming it takes the read lock itself through lockFilesForReading.
        FILES_LOCK.readLock().lock();
        try {
            if (!meta.isFile() || !body.isFile()) {
                return null;
            }
            final InputStream in = new FileInputStream(meta);
            try {
                properties.load(in);
            } finally {
                DataUtils.closeStream(in);
            }
            // Different keys with the same hash share a file name; such an entry is not ours.
            if (!uniqueId.equals(properties.getProperty(KEY))) {
                return null;
            }
            final long expires = Long.parseLong(properties.getProperty(EXPIRES));
            if (!acceptExpired && expires <= System.currentTimeMillis()) {
                return null;
            }
            // A missing content type or encoding falls back to BaseData's defaults. Timestamp,
            // status code and interval must be present.
            return new CacheData(uniqueId,
                    properties.getProperty(CONTENT_TYPE, BaseData.DEFAULT_CONTENT_TYPE),
                    properties.getProperty(ENCODING, BaseData.UTF_8),
                    Long.parseLong(properties.getProperty(TIMESTAMP)),
                    Integer.parseInt(properties.getProperty(STATUS_CODE)),
                    body,
                    Long.parseLong(properties.getProperty(INTERVAL)));
        } catch (IOException e) {
            Log.w(LOG_TAG, "Failed to read cache entry for " + uniqueId, e);
            return null;
        } catch (RuntimeException e) {
            // a damaged metadata file (missing or non-numeric value) counts as no entry
            Log.w(LOG_TAG, "Damaged cache entry for " + uniqueId, e);
            return null;
        } finally {
            FILES_LOCK.readLock().unlock();
        }
    }

    /**
     * Writes either the stream or the properties to file.
     */
    private static void writeFile(File file, InputStream in, Properties properties) throws IOException {
        final OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        try {
            // in is left open here; the caller owns and closes it.
            if (properties != null) {
                properties.store(out, null);
            } else {
                DataUtils.copyBytes(in, out);
            }
        } finally {
            // close flushes the buffer, and a failure there still reaches the caller and fails the
            // write.
            out.close();
        }
    }

    private static void rename(File from, File to) throws IOException {
        if (!from.renameTo(to)) {
            throw new IOException("Cannot rename " + from + " to " + to);
        }
    }

    private static void delete(File... files) {
        for (File file : files) {
            // A file that does not exist is skipped, and a failed delete is only logged, so
            // cleanup never throws.
            if (file.exists() && !file.delete()) {
                Log.w(LOG_TAG, "Cannot delete " + file);
            }
        }
    }

    /**
     * Hex MD5 of the key, so any key gives a valid file name.
     */
    private static String fileName(String uniqueId) {
        try {
            // A 16-byte digest becomes 32 lowercase hex characters: each byte is split into its
            // high and low nibble, so 0xA3 gives "a3". The mask after the shift drops the sign
            // bits of a negative byte.
            final byte[] digest = MessageDigest.getInstance("MD5").digest(uniqueId.getBytes("UTF-8"));
            final StringBuilder name = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                name.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Keeps decoded bitmaps in memory under their url, each with an absolute expiry on the
 * elapsed-realtime clock. The single instance is created lazily by getSingleton or up front by
 * setCacheSizeBasedMemoryClass. The latter must run first, because it refuses once an instance
 * exists. Size is counted in bitmap bytes, so the LruCache evicts the least recently used entries
 * once their total passes the limit fixed at creation.
 */
package com.lanvenix.http.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.util.LruCache;

/**
 * Process-wide in-memory LRU cache of decoded bitmaps, keyed by url and sized in bytes. It is
 * separate from the disk {@link Cache}. Entries expire after the interval they were put with.
 */
public final class BitmapCache {

    /**
     * Share of the memory available to the app that the cache may fill.
     */
    private static final int MEMORY_FRACTION = 8;

    private static BitmapCache singleton;

    private final LruCache<String, Entry> bitmaps;

    private BitmapCache(int maxBytes) {
        bitmaps = new LruCache<String, Entry>(maxBytes) {
            @Override
            protected int sizeOf(String url, Entry entry) {
                // Each entry weighs its pixel bytes, row stride times height, so the LruCache
                // limit is a byte budget: a 100x100 ARGB_8888 bitmap with 400-byte rows counts as
                // 40000.
                return entry.bitmap.getRowBytes() * entry.bitmap.getHeight();
            }
        };
    }

    /**
     * Created on first use; sized from the heap limit unless
     * {@link #setCacheSizeBasedMemoryClass(Context)} was called before.
     */
    public static synchronized BitmapCache getSingleton() {
        if (singleton == null) {
            // maxMemory is a long, so the eighth is clamped to Integer.MAX_VALUE before the int
            // cast. A 256 MB heap gives 33554432 bytes, well inside the range.
            singleton = new BitmapCache((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / MEMORY_FRACTION));
        }
        return singleton;
    }

    /**
     * Sizes the cache from the device's per-app memory class.
     *
     * @throws IllegalStateException when the cache has already been created.
     */
    public static synchronized void setCacheSizeBasedMemoryClass(Context context) {
        if (singleton != null) {
            throw new IllegalStateException("BitmapCache already created");
        }
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A memory class of 64 gives 64 * 1024 * 1024 / 8 = 8388608 bytes.
        singleton = new BitmapCache(activityManager.getMemoryClass() * 1024 * 1024 / MEMORY_FRACTION);
    }

    /**
     * Null when there is no entry for the url or it has expired.
     */
    public Bitmap getBitmap(String url) {
        final Entry entry = bitmaps.get(url);
        if (entry == null) {
            return null;
        }
        // Expiry uses elapsedRealtime, so changing the wall clock neither revives nor expires
        // entries early. An entry whose expiry equals now is already treated as gone.
        if (entry.expiresAt <= SystemClock.elapsedRealtime()) {
            bitmaps.remove(url);
            return null;
        }
        return entry.bitmap;
    }

    /**
     * Keeps the bitmap for expirationIntervalMs. An interval of 0 or less (the response is not
     * to be cached) stores nothing and drops any older entry for the url.
     */
    public void putBitmap(String url, Bitmap bitmap, long expirationIntervalMs) {
        if (expirationIntervalMs <= 0) {
            bitmaps.remove(url);
        } else {
            bitmaps.put(url, new Entry(bitmap, SystemClock.elapsedRealtime() + expirationIntervalMs));
        }
    }

    public void clear() {
        bitmaps.evictAll();
    }

    private static final class Entry {
        final Bitmap bitmap;
        final long expiresAt;

        Entry(Bitmap bitmap, long expiresAt) {
            this.bitmap = bitmap;
            this.expiresAt = expiresAt;
        }
    }
}

/*
 * Hands runnables to AsyncTask's shared thread pool, where they run off the calling thread; the
 * caller gets no result or cancellation handle back.
 */
package com.lanvenix.util;

import android.os.AsyncTask;

/**
 * Helpers for running work off the UI thread.
 */
public final class AsyncTaskUtils {

    private AsyncTaskUtils() {
    }

    /**
     * Runs the runnable on the shared AsyncTask thread pool.
     */
    public static void runAsync(Runnable runnable) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
    }
}

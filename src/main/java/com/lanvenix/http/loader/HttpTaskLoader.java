/*
 * Wraps AsyncTaskLoader so that a runtime failure in the background work becomes an empty result
 * rather than a crash. The last delivered result is kept across stop and start. That state lives
 * in result and hasResult, which only a reset clears.
 */
package com.lanvenix.http.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

/**
 * Loader that runs {@link #loadDataInBackground()} off the main thread and keeps its last result:
 * a started loader delivers the kept result at once and loads again only when it has none or
 * its content changed.
 *
 * @param <D> the result type.
 */
public abstract class HttpTaskLoader<D> extends AsyncTaskLoader<D> {

    private static final String LOG_TAG = "HttpTaskLoader";

    private D result;
    /**
     * A separate flag, so a null result still counts as loaded and is not fetched again.
     */
    private boolean hasResult;

    public HttpTaskLoader(Context context) {
        super(context);
    }

    /**
     * Does the work; runs on a background thread.
     */
    protected abstract D loadDataInBackground();

    /**
     * The "no data" result, delivered when {@link #loadDataInBackground()} throws.
     */
    protected D buildEmptyResult() {
        return null;
    }

    @Override
    public D loadInBackground() {
        try {
            return loadDataInBackground();
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "Exception while loading", e);
            return buildEmptyResult();
        }
    }

    @Override
    public void deliverResult(D data) {
        // A result arriving after reset is dropped, so it cannot refill the cleared fields.
        if (isReset()) {
            return;
        }
        result = data;
        hasResult = true;
        // A result arriving while stopped is kept but not passed on; the next onStartLoading
        // delivers it.
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (hasResult) {
            deliverResult(result);
        }
        if (!hasResult || takeContentChanged()) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Only the running load is cancelled; the kept result survives a stop.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        result = null;
        hasResult = false;
    }
}

/*
 * Adapts loaders that deliver Box results to ILoadListener and INoNetworkListener callbacks.
 * Subclasses create the loader in onRealCreateLoader and receive unwrapped values in
 * onRealLoadFinished. The final onLoadFinished sorts each Box into a no-network case, an error
 * case or a value, and onError and onNoNetwork reset the loader before notifying listeners.
 */
package com.elvivik.socsav.util.http;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.elvivik.socsav.util.LogTagUtil;
import com.lanvenix.util.Box;
import com.lanvenix.util.Empty;
import com.lanvenix.util.Failure;

/**
 * SocsavLoaderCallbacks
 * <p/>
 * Base class which contains common components of {@link LoaderManager.LoaderCallbacks} across all clients.
 */
public abstract class SocsavLoaderCallbacks<T> implements LoaderManager.LoaderCallbacks<Box<T>> {

    private final String defaultLogTag = LogTagUtil.getLogTag(getClass());

    protected final Context context;
    protected ILoadListener loadListener;
    protected INoNetworkListener noNetworkListener;

    public SocsavLoaderCallbacks(Context context) {
        this.context = context;
    }

    public void setLoadListener(ILoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public void setNoNetworkListener(INoNetworkListener listener) {
        noNetworkListener = listener;
    }

    @Override
    public final Loader<Box<T>> onCreateLoader(int id, Bundle args) {
        // Passes null as the cancel hook, so listeners get no way to cancel a loader from here.
        if (loadListener != null) {
            loadListener.onLoadStarted(null);
        }
        return onRealCreateLoader(id, args);
    }

    @Override
    public final void onLoadFinished(Loader<Box<T>> loader, Box<T> resultBox) {
        Throwable error = null;
        T result = null;

        // A null box is not an error: the listener is told the load finished and the subclass
        // receives null.
        if (resultBox != null) {
            // Attempt to determine if an error occurred during load.
            if (resultBox instanceof Failure) {
                error = ((Failure<T>) resultBox).getFailure();
                // Neither failure path calls onRealLoadFinished or the listener's onLoadFinished.
                if (error instanceof NotConnectedException) {
                    onNoNetwork(loader);
                    return;
                }
                else {
                    onError(loader, error);
                    return;
                }
            }

            // The Empty check comes first, so get() is never called on an Empty box; a box holding
            // null also yields null.
            if (resultBox instanceof Empty || resultBox.get() == null) {
                result = null;
            }
            else {
                result = resultBox.get();
            }
        }

        // The listener hears onLoadFinished before the subclass handles the result.
        if (loadListener != null) {
            loadListener.onLoadFinished();
        }
        onRealLoadFinished(loader, result);
    }

    protected abstract Loader<Box<T>> onRealCreateLoader(int id, Bundle args);

    /**
     * Base subclasses must implement to handle processing of a successful load operation.
     */
    protected abstract void onRealLoadFinished(Loader<Box<T>> loader, T result);

    @Override
    public final void onLoaderReset(Loader<Box<T>> loader) {
        // A reset is reported to the listener as a cancellation.
        if (loadListener != null) {
            loadListener.onLoadCanceled();
        }
        onRealLoaderReset(loader);
    }

    protected Context getContext() {
        return context;
    }

    protected void onRealLoaderReset(Loader<Box<T>> loader) {
    }

    protected void onError(Loader<Box<T>> loader, Throwable error) {
        // Close this loader
        loader.reset();
        if (loadListener != null) {
            loadListener.onLoadError(error);
        }
    }

    protected void onNoNetwork(Loader<Box<T>> loader) {
        // Close this loader
        loader.reset();
        if (noNetworkListener != null) {
            noNetworkListener.onNoNetwork();
        }
        if (loadListener != null) {
            // Passes a null error, as SocsavHttpTask.onNoNetwork does.
            loadListener.onLoadError(null);
        }
    }

    protected String getLogTag() {
        return defaultLogTag;
    }

}

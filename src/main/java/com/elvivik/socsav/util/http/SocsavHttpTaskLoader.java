/*
 * Base loader that wraps each background load in a Box, so errors travel as results rather than
 * exceptions. An abandoned loader returns null, a missing network yields a Failure holding
 * NotConnectedException, and exceptions from realLoadInBackground are logged and wrapped in a
 * Failure.
 */
package com.elvivik.socsav.util.http;

import android.content.Context;

import com.elvivik.socsav.SocialSavingsApplication;
import com.elvivik.socsav.util.LogTagUtil;
import com.lanvenix.http.loader.HttpTaskLoader;
import com.lanvenix.uberutils.UberLog;
import com.lanvenix.util.Box;
import com.lanvenix.util.Empty;
import com.lanvenix.util.Failure;

public abstract class SocsavHttpTaskLoader<T> extends HttpTaskLoader<Box<T>> {

    private final String defaultLogTag = LogTagUtil.getLogTag(getClass());

    public SocsavHttpTaskLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // An abandoned loader never starts loading again.
        if (!isAbandoned()) {
            super.onStartLoading();
        }
    }

    @Override
    protected final Box<T> loadDataInBackground() {
        // Skip loading if the loader has been abandoned.
        Box<T> result;

        if (isAbandoned()) {
            result = null;
        }
        else if (!SocialSavingsApplication.isConnected()) {
            // SocsavLoaderCallbacks recognises this exception type and routes it to onNoNetwork
            // instead of onError.
            result = new Failure<T>(new NotConnectedException());
        }
        else {
            try {
                result = realLoadInBackground();
            } catch (Exception e) {
                UberLog.e(getLogTag(), "Exception during loadInBackground: %s", e.getMessage(), e);
                result = new Failure<T>(e);
            }
        }

        return result;
    }

    @Override
    protected Box<T> buildEmptyResult() {
        // Supplies an Empty box wherever the base loader asks for an empty result.
        return new Empty<T>();
    }

    protected String getLogTag() {
        return defaultLogTag;
    }

    protected abstract Box<T> realLoadInBackground();

}

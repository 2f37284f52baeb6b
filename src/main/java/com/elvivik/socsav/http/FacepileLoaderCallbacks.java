/*
 * Connects the support Loader framework to a Facepile listener. The SocsavLoaderCallbacks base
 * works with loaders of Box<Facepile>, and this class fills in its two hooks. onRealCreateLoader
 * builds a FacepileLoader for the request fixed at construction, and onRealLoadFinished passes the
 * Facepile it receives to the IFacepileUpdatedCallback.
 */
package com.elvivik.socsav.http;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.elvivik.socsav.model.Facepile;
import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.util.http.SocsavLoaderCallbacks;
import com.lanvenix.util.Box;

public class FacepileLoaderCallbacks extends SocsavLoaderCallbacks<Facepile> {

    //----------------------------------------------------------------------------------
    // Interfaces
    //----------------------------------------------------------------------------------

    public interface IFacepileUpdatedCallback {
        void onFacepileUpdated(final Facepile facepile);
    }

    //----------------------------------------------------------------------------------
    // Instance Data
    //----------------------------------------------------------------------------------

    private final HttpRequest request;
    /**
     * Called with no null check, so a null callback throws when a load finishes.
     */
    private final IFacepileUpdatedCallback callback;

    //----------------------------------------------------------------------------------
    // Constructors
    //----------------------------------------------------------------------------------

    public FacepileLoaderCallbacks(final Context context,
                                   final HttpRequest request,
                                   final IFacepileUpdatedCallback callback) {
        super(context);
        this.request = request;
        this.callback = callback;
    }

    //----------------------------------------------------------------------------------
    // SocsavLoaderCallbacks implementation
    //----------------------------------------------------------------------------------

    @Override
    public Loader<Box<Facepile>> onRealCreateLoader(final int id, final Bundle bundle) {
        // The id and bundle are ignored; every loader uses the constructor's request and the
        // two-argument FacepileLoader, without explicit credentials.
        final FacepileLoader loader = new FacepileLoader(getContext(), request);
        return loader;
    }

    @Override
    public void onRealLoadFinished(final Loader<Box<Facepile>> loader, final Facepile data) {
        // The data is forwarded exactly as the base class delivers it.
        callback.onFacepileUpdated(data);
    }
}

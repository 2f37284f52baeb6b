/*
 * Declares two ways to run an offer search with a request: by search term, or from a category
 * intent.
 */
package com.elvivik.socsav.manager;

import android.content.Intent;

import com.elvivik.socsav.model.HttpRequest;

public interface IOfferSearchHelper {
    void performSearch(HttpRequest request, String searchTerm, boolean showProgressDialog, boolean clearAnyCategoryFilter);


    void performSearch(HttpRequest request, Intent categoryIntent, boolean showProgressDialog);
}

/*
 * Fetches a CategoryOffersResponse by running SimpleHttpTask with CategoryOffersConverter on the
 * given request, with or without explicit Credentials. It also names the paging and sorting query
 * parameters, though the constructors set no values for them.
 */
package com.elvivik.socsav.http;

import android.content.Context;

import com.elvivik.socsav.json.CategoryOffersConverter;
import com.elvivik.socsav.model.CategoryOffersResponse;
import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.security.Credentials;
import com.elvivik.socsav.util.http.SimpleHttpTask;

public class GetCategoryOffersTask extends SimpleHttpTask<CategoryOffersResponse> {
    public static final String OFFSET_REQ_PARAM_KEY = "offset";
    public static final String LIMIT_REQ_PARAM_KEY = "limit";
    public static final String SORT_REQ_PARAM_KEY = "sort";

    public GetCategoryOffersTask(final Context context, final HttpRequest httpRequest) {
        super(context, CategoryOffersConverter.INSTANCE, httpRequest);
    }

    public GetCategoryOffersTask(final Context context, final HttpRequest httpRequest,
                                 final Credentials credentials) {
        super(context, CategoryOffersConverter.INSTANCE, httpRequest, credentials);
    }
}

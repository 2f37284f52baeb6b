/*
 * Fetches a category hierarchy as a list of CategoryNode by running SimpleHttpTask with
 * CategoryHierarchyConverter on the given request. The three-argument constructor passes explicit
 * Credentials; the two-argument one leaves credentials to SimpleHttpTask.
 */
package com.elvivik.socsav.http;

import android.content.Context;

import com.elvivik.socsav.json.CategoryHierarchyConverter;
import com.elvivik.socsav.model.CategoryNode;
import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.security.Credentials;
import com.elvivik.socsav.util.http.SimpleHttpTask;

import java.util.List;

public class CategoryHierarchyTask extends SimpleHttpTask<List<CategoryNode>> {

    public CategoryHierarchyTask(final Context context, final HttpRequest httpRequest) {
        super(context, CategoryHierarchyConverter.INSTANCE, httpRequest);
    }

    public CategoryHierarchyTask(final Context context, final HttpRequest httpRequest,
                                 final Credentials credentials) {
        super(context, CategoryHierarchyConverter.INSTANCE, httpRequest, credentials);
    }

}

/*
 * Loads one page of news items as a NewsItemsResult through SimpleHttpTaskLoader and
 * NewsItemsResultConverter. Both constructors call init after super, so the base is built before
 * any parameters are set. init stores the page index and, only for page 0, sets limit and offset.
 * For later pages this class sets no parameters, so paging for them has to come from the request
 * or the base.
 */
package com.elvivik.socsav.http;

import android.content.Context;

import com.elvivik.socsav.json.NewsItemsResultConverter;
import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.model.NewsItemsResult;
import com.elvivik.socsav.security.Credentials;
import com.elvivik.socsav.util.http.SimpleHttpTaskLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the news items specified by the provided request.
 */

public class NewsItemsLoader extends SimpleHttpTaskLoader<NewsItemsResult> {

    //---------------------------------------------------------------------------------
    // Constants
    //---------------------------------------------------------------------------------

    private static final String PARAMETER_LIMIT = "limit";
    private static final String PARAMETER_OFFSET = "offset";
    /**
     * Worked example: the first page sends limit=3 and offset=0, so it asks for items 0 to 2.
     */
    private static final int DEFAULT_LIMIT = 3;
    private static final int DEFAULT_OFFSET = 0;

    /**
     * One static map is handed to every first-page loader instead of a fresh map, so it must not
     * be changed after this static block.
     */
    private static final Map<String, String> FIRST_PAGE_PARAMETER_VALUES =
            new HashMap<String, String>(2);
    static {
        FIRST_PAGE_PARAMETER_VALUES.put(PARAMETER_LIMIT, String.valueOf(DEFAULT_LIMIT));
        FIRST_PAGE_PARAMETER_VALUES.put(PARAMETER_OFFSET, String.valueOf(DEFAULT_OFFSET));
    }

    //---------------------------------------------------------------------------------
    // Instance Data
    //---------------------------------------------------------------------------------

    public int pageIndex = 0;

    //---------------------------------------------------------------------------------
    // Constructors
    //---------------------------------------------------------------------------------

    public NewsItemsLoader(final Context context, final int pageIndex, final HttpRequest httpRequest) {
        super(context, NewsItemsResultConverter.INSTANCE, httpRequest);
        init(pageIndex);
    }

    public NewsItemsLoader(final Context context, final int pageIndex, final HttpRequest httpRequest,
                           final Credentials credentials) {
        super(context, NewsItemsResultConverter.INSTANCE, httpRequest, credentials);
        init(pageIndex);
    }

    /**
     * Runs after super in both constructors, so setParameterValues acts on a fully built base.
     */
    private void init(final int pageIndex) {
        this.pageIndex = pageIndex;

        // Only page 0 gets the default parameters; a loader built with page 1 or higher sets none
        // here.
        if (pageIndex == 0) {
            setParameterValues(FIRST_PAGE_PARAMETER_VALUES);
        }
    }
}

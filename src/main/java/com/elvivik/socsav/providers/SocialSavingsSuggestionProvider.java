/*
 * Content provider for search suggestions. A first selection argument longer than two characters
 * is sent to a configured web suggestion service. Shorter or absent arguments read the
 * recent-query history kept by the framework base class. The web path finds the service config in
 * the application's service registry and builds a request with the query as the "q" parameter and
 * the current credentials. It parses the reply with SearchSuggestionsConverter and copies each
 * string into a MatrixCursor row.
 */
package com.elvivik.socsav.providers;

import android.app.SearchManager;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.elvivik.socsav.SocialSavingsApplication;
import com.elvivik.socsav.manager.IServiceRegistryManager;
import com.elvivik.socsav.manager.ServiceRegistryUtils;
import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.model.RestService;
import com.elvivik.socsav.security.Credentials;
import com.elvivik.socsav.util.http.SocsavHttpRequestBuilder;
import com.lanvenix.http.HttpError;
import com.lanvenix.http.request.BaseHttpRequest;
import com.lanvenix.uberutils.UberLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SocialSavingsSuggestionProvider extends SearchRecentSuggestionsProvider {
  
  public final static String AUTHORITY = SocialSavingsSuggestionProvider.class.getName();
  /**
   * History keeps only the query text with no second display line; writers using this authority
   * need the same mode.
   */
  public final static int MODE = DATABASE_MODE_QUERIES;

  private static final String LOG_TAG = "SuggestionProvider";
  
  private static final String QUERY_REQ_PARAM_KEY = "q";
  /**
   * Column order matters: rows are filled by position as id, display text, icon, and the text
   * submitted when the row is picked.
   */
  private static final String[] SUGGEST_COLUMNS = {BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_ICON_1, SearchManager.SUGGEST_COLUMN_QUERY};
  
  // Icon id 0 means no icon
  private static final int SUGGESTION_ICON_ID_NONE = 0;
  
  public SocialSavingsSuggestionProvider () {
    setupSuggestions(AUTHORITY, MODE);
  }
  
  @Override
	public Cursor query (Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    // Example: "ab" (length 2) reads history, and "abc" (length 3) calls the web service.
    boolean useSuggest = selectionArgs != null && selectionArgs.length > 0 && selectionArgs[0].length() > 2;
    Cursor cursor = useSuggest ? queryWebService(selectionArgs[0]) : queryHistory(uri, projection, selection, selectionArgs, sortOrder);
    return cursor;
  }

  /**
   * Call the web service for suggestions.
   * @param query The query value.
   * @return Results as a Cursor. Never null.
   */
  private Cursor queryWebService (String query) {
    
    IServiceRegistryManager.IServiceRegistry services = SocialSavingsApplication.getServiceRegistryManager().getServiceRegistry();
    HttpRequest req = ServiceRegistryUtils.getOptionalHttpRequest(services, RestService.ServiceName.searchSuggest);
    MatrixCursor results;
    if (req == null) {
      UberLog.w(LOG_TAG, "Unable to locate Suggestions service config. Using default.");
      // A missing service config still yields a cursor, empty but with the suggestion columns.
      results = new MatrixCursor(SUGGEST_COLUMNS, 0);
    } else {
      Map<String, String> params = new HashMap<String, String>();
      params.put(QUERY_REQ_PARAM_KEY, query);
      BaseHttpRequest<List<String>> request = SocsavHttpRequestBuilder.getRequestBuilder(getContext(), SearchSuggestionsConverter.getInstance(), req)
          .setCredentials(Credentials.getInstance())
          .setParameterValues(params)
          .toRequest();
      UberLog.v(LOG_TAG, "Getting suggestions with url: %s", request.getUrl());
      List<String> suggestions = request.fetchResult();
      // A null result counts as zero suggestions, so an empty cursor is still built; the request's
      // error is logged only if it has one.
      int suggestionCount = suggestions != null ? suggestions.size() : 0;
      results = new MatrixCursor(SUGGEST_COLUMNS, suggestionCount);
      if (suggestions == null) {
        HttpError error = request.getError();
        if (error != null) {
          UberLog.e(LOG_TAG, "error while querying suggestion service: %s", error.getDescription());
        }
      } else {
        for (int i=0; i<suggestionCount; i++) {
          String suggest = suggestions.get(i);
          // The row index serves as _id. The term fills both the display column and the query
          // column, so choosing the row submits that same text.
          String[] row = {Long.toString(i), suggest, String.valueOf(SUGGESTION_ICON_ID_NONE), suggest};
          results.addRow(row);
        }
      }
    }
    return results;
  }
  
  /**
   * Get recent searches w/o a network access. Basically just call super's query method.
   */
  private Cursor queryHistory (Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return super.query(uri, projection, selection, selectionArgs, sortOrder);
  }

}

/*
 * Turns an HTTP response body into a list of suggestion strings. The body is parsed as a JSON
 * array by the library converter, and its elements are copied in order. One shared instance comes
 * from a lazily created, synchronized accessor.
 */
package com.elvivik.socsav.providers;

import com.lanvenix.http.cache.Data;
import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.converter.JSONArrayConverter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SearchSuggestionsConverter implements IDataConverter<List<String>> {
  
  private static SearchSuggestionsConverter instance;
  
  public synchronized static SearchSuggestionsConverter getInstance() {
    if (instance == null) {
      instance = new SearchSuggestionsConverter();
    }
    return instance;
  }
  
  @Override
  public List<String> convert(Data data) throws Exception {
    JSONArray suggestionsArray = JSONArrayConverter.instance.convert(data);
    int suggestionsLength = suggestionsArray.length();
    List<String> suggestions = new ArrayList<String>(suggestionsLength);
    for (int i=0; i<suggestionsLength; i++) {
      // Elements for which optString falls back to null are skipped, so the list can be shorter
      // than the array.
      String suggest = suggestionsArray.optString(i, null);
      if (suggest != null) {
        suggestions.add(suggest);
      }
    }
    return suggestions;
  }
  
}

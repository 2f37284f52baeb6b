package com.elvivik.socsav.search;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows a list of suggestion strings (search history or backend suggestions) under the SearchView.
 * Each row of the backing cursor is (_id, text), so column 1 holds the suggestion.
 */
public class SearchSuggestionsAdapter extends CursorAdapter {

  private static final String[] COLUMNS = {BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1};

  /**
   * A null list gives an empty adapter.
   */
  public SearchSuggestionsAdapter(Context context, List<String> suggestions) {
    super(context, buildCursor(suggestions), 0);
  }

  /**
   * Replaces (and closes) the current cursor with one built from the list; null clears the list.
   */
  public void createAndChangeCursor(List<String> suggestions) {
    changeCursor(buildCursor(suggestions));
  }

  private static Cursor buildCursor(List<String> suggestions) {
    int count = (suggestions != null) ? suggestions.size() : 0;
    MatrixCursor cursor = new MatrixCursor(COLUMNS, count);
    for (int i = 0; i < count; i++) {
      cursor.addRow(new Object[] {i, suggestions.get(i)});
    }
    return cursor;
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    TextView text = (TextView) view.findViewById(android.R.id.text1);
    text.setText(cursor.getString(1));
  }
}

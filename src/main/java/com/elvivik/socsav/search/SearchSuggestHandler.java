/*
 * Connects the action bar SearchView to two sources of suggestions. Stored history is shown when
 * the view opens or its text becomes empty. For two or more characters, back-end suggestions are
 * requested through DataServiceHelper and arrive later as broadcasts, and only the reply to the
 * latest request is shown. Picking a suggestion, submitting a query or a "navigateSearch" router
 * message passes the query to the attached activity's callback. Callers need init with the menu,
 * attachActivity, and paired calls to registerListener and unregisterListener.
 */
package com.elvivik.socsav.search;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;
import android.widget.Toast;

import com.elvivik.socsav.R;
import com.elvivik.socsav.accessibility.AccessibilityHelper;
import com.elvivik.socsav.activity.NewMainActivity;
import com.elvivik.socsav.model.SearchSuggestionResults;
import com.elvivik.socsav.service.CartwheelAPIIntentService;
import com.elvivik.socsav.service.DataServiceBroadcastReceiver;
import com.elvivik.socsav.service.helper.DataServiceHelper;
import com.lanvenix.util.messaging.IMessageSubscriber;
import com.lanvenix.util.messaging.MessageObject;
import com.lanvenix.util.messaging.MessageRouter;
import com.lanvenix.util.messaging.SubscriberObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchSuggestHandler implements IMessageSubscriber {

  /**
   * Id of the latest back-end suggestion request, compared with each reply so that only the newest
   * reply is shown.
   */
  private long mLastRequestId;

  private Menu mOptionsMenu;
  private SearchView mSearchView;
  private Context mContext;
  private DataServiceReceiver mDataReceiver;
  private boolean mIsReceiverRegistered;

  private SubscriberObject mSubscriber;
  private SearchHistoryManager mSearchHistoryManager;
  private SearchSuggestCallback mCallback;
  private SearchSuggestionsAdapter searchadapter;

  public SearchSuggestHandler(Context context) {
    mContext = context;
    mDataReceiver = new DataServiceReceiver();
    mSearchHistoryManager = new SearchHistoryManager(mContext);
  }

  public interface SearchSuggestCallback {
    public void onSearchItemSelected(String query);
  }

  public void init(Menu menu) {

    final Context context = mContext;

    if (menu != null) {
      mOptionsMenu = menu;
      MenuItem searchMenuItem = mOptionsMenu.findItem(R.id.action_search);
      if (searchMenuItem != null) {
        mSearchView = (SearchView) searchMenuItem.getActionView();
        if (mSearchView != null) {
          SearchManager searchManager = (SearchManager) mContext.getSystemService(Context.SEARCH_SERVICE);
          ComponentName newMainComponent = new ComponentName(mContext, NewMainActivity.class);
          mSearchView.setSearchableInfo(searchManager.getSearchableInfo(newMainComponent));
          mSearchView.setOnQueryTextListener(new SearchTextEnteredListener());
          // This first adapter is not stored in searchadapter; that field is set only when
          // setSearchSuggestions runs.
          mSearchView.setSuggestionsAdapter(new SearchSuggestionsAdapter(mContext, null));

          mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

            @Override
            public boolean onSuggestionSelect(int position) {
              Toast.makeText(context, "Positionselect: " + position, Toast.LENGTH_SHORT).show();
              return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
              Cursor cursor = (Cursor) searchadapter.getItem(position);
              String query = cursor.getString(1);

              mSearchHistoryManager.addTerm(query);
              mSearchView.clearFocus();
              closeSearch();

              // mCallback comes from attachActivity. Returning true tells SearchView the click is
              // handled, so it skips its default action for the row.
              mCallback.onSearchItemSelected(query);
              return true;
            }
          });

          // Opening the search view shows stored history before anything is typed.
          mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              populateSuggestionsFromHistory();
            }
          });
        }
      }
    }
  }

  /**
   * Any activity that does not implement SearchSuggestCallback is rejected with
   * IllegalArgumentException.
   */
  public void attachActivity(Activity activity) {
    if (!(activity instanceof SearchSuggestCallback))
      throw new IllegalArgumentException("Activity must implement SearchSuggestCallback");
    mCallback = (SearchSuggestCallback) activity;

  }

  /**
   * The receiver is registered only when the flag is false, together with a new subscriber for
   * "navigateSearch". MessageRouter.addListener runs on every call.
   */
  public void registerListener() {

    if (mIsReceiverRegistered == false) {
      mSubscriber = new SubscriberObject(this, "navigateSearch");
      IntentFilter filter = new IntentFilter();
      filter.addAction(DataServiceBroadcastReceiver.GET_SEARCH_SUGGEST_COMPLETE);
      filter.addAction(DataServiceBroadcastReceiver.GET_SEARCH_SUGGEST_FAILED);
      mContext.registerReceiver(mDataReceiver, filter);

      mIsReceiverRegistered = true;
    }

    MessageRouter.addListener(mSubscriber);
  }

  /**
   * The receiver is unregistered only while registered, because Context.unregisterReceiver throws
   * for a receiver it does not know.
   */
  public void unregisterListener() {
    if (mIsReceiverRegistered) {
      mContext.unregisterReceiver(mDataReceiver);
      mIsReceiverRegistered = false;
    }

    MessageRouter.removeListener(mSubscriber);
  }

  private boolean closeSearch() {
    // Any suggestion reply still in flight for the text being closed no longer matches this id and
    // is ignored.
    mLastRequestId = -1;
    mSearchView.clearFocus();
    mSearchView.setQuery("", false);

    mSearchView.setFocusable(false);
    // Needs the menu from init to still contain R.id.action_search, because the item is used
    // without a null check.
    MenuItem searchMenuItem = mOptionsMenu.findItem(R.id.action_search);
    searchMenuItem.collapseActionView();
    return false;
  }

  /**
   * Each list gets a new adapter, which onSuggestionClick then reads. Accessibility services
   * announce how many suggestions match the current text.
   */
  private void setSearchSuggestions(List<String> suggestions) {
    searchadapter = new SearchSuggestionsAdapter(mContext, suggestions);
    mSearchView.setSuggestionsAdapter(searchadapter);
    searchadapter.createAndChangeCursor(suggestions);

    final int count = suggestions.size();
    CharSequence searchText = mSearchView.getQuery();
    // count is passed twice: once to pick the plural form and once, with the query text, as a
    // format argument.
    CharSequence talkBackText = mContext.getResources().getQuantityString(R.plurals.search_suggestions_accessibility,
        count, count, searchText);

    AccessibilityHelper.announce(mSearchView, talkBackText);
  }

  /**
   * The first call gets history asynchronously, because SearchHistoryManager loads it in a posted
   * Handler task. Later calls are answered at once from its cache.
   */
  private void populateSuggestionsFromHistory() {

    SearchHistoryManager.SearchHistoryCallback callback = new SearchHistoryManager.SearchHistoryCallback() {

      @Override
      public void onSearchHistoryRetrieved(List<SearchHistoryRecord> records) {
        List<String> suggestions = new ArrayList<String>();
        for (SearchHistoryRecord record : records) {
          suggestions.add(record.getTerm());
        }
        setSearchSuggestions(suggestions);

        // Re-apply the current query text.
        String query = mSearchView.getQuery().toString();
        mSearchView.setQuery(query, false);

      }
    };

    mSearchHistoryManager.getHistoricTerms(callback);
  }

  private class SearchTextEnteredListener implements SearchView.OnQueryTextListener {

    /**
     * -1 before any text change, so the first change never counts as following an empty text.
     */
    private int mLastKnownQueryLength = -1;

    @Override
    public boolean onQueryTextChange(String newText) {
      // Example: with text "a", deleting the letter gives "" and lastChangeEmpty false, so history
      // is shown. Another empty change right after is ignored, because the previous length was
      // already 0.
      boolean lastChangeEmpty = mLastKnownQueryLength == 0;
      mLastKnownQueryLength = newText.length();
      // show suggestions
      if (newText.length() > 1) {

        if ((searchadapter != null) && (mSearchView != null))
          searchadapter.createAndChangeCursor(null);

        // Load suggestions from back-end
        DataServiceHelper dataServiceHelper = DataServiceHelper.getInstance(mContext.getApplicationContext());
        // Each change to two or more characters replaces the id, so replies for earlier texts are
        // dropped by DataServiceReceiver.
        mLastRequestId = dataServiceHelper.getSearchSuggest(newText);
      } else if (newText.length() == 1) {

        if ((searchadapter != null) && (mSearchView != null))
          searchadapter.createAndChangeCursor(null);

      } else if (!lastChangeEmpty) {
        populateSuggestionsFromHistory();
      }
      return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {

      // Single-character queries are neither recorded nor passed on. Returning false lets
      // SearchView continue with its default submit handling.
      if (query != null && query.length() > 1) {

        mSearchHistoryManager.addTerm(query);
        mCallback.onSearchItemSelected(query);
        mSearchView.clearFocus();
        closeSearch();
      }
      return false;
    }
  }

  public class DataServiceReceiver extends DataServiceBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String intentAction = intent.getAction();

      if (intentAction.equals(DataServiceBroadcastReceiver.GET_SEARCH_SUGGEST_COMPLETE)) {

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
          SearchSuggestionResults suggestResults = (SearchSuggestionResults) bundle
              .getParcelable(CartwheelAPIIntentService.RETURN_DATA_KEY);

          if (suggestResults != null && suggestResults.suggestions != null) {
            long reqId = bundle.getLong(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID);
            // Zero ids never match. Example: after requests 5 and 6 the reply for 5 is dropped and
            // the reply for 6 is shown; after closeSearch, neither is shown.
            if (reqId != 0 && reqId == mLastRequestId) {
              setSearchSuggestions(suggestResults.suggestions);
            }
          }
        }
      } else if (intentAction.equals(DataServiceBroadcastReceiver.GET_SEARCH_SUGGEST_FAILED)) {
      }
    }
  }

  /**
   * For a "navigateSearch" message, the query under "payloadDataKey" goes to the callback. Nothing
   * happens when the payload, query or callback is missing.
   */
  @Override
  public void handleMessageRouterMessages(MessageObject messageObject) {
    HashMap<String, Object> payload = null;
    if (messageObject.getPayload() != null) {
      payload = messageObject.getPayload();
    }
    if (messageObject.getMessageType().equals("navigateSearch") && payload != null) {
      String query = (String) payload.get("payloadDataKey");
      if (query != null && mCallback != null) {
        mCallback.onSearchItemSelected(query);
      }
    }
  }
}

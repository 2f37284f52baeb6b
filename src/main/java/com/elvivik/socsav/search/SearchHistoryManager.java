package com.elvivik.socsav.search;

import android.content.Context;
import android.os.Handler;

import java.util.LinkedList;
import java.util.List;

public class SearchHistoryManager {
  
  private static final int MAX_RECORDS = 10;

  /**
   * Cache and flags are static, so every instance shares one history.
   */
  private static LinkedList<SearchHistoryRecord> sCachedRecords = new LinkedList<SearchHistoryRecord>();
  private static boolean sCacheLoadInProgress;
  private static boolean sHasLoadedCache;
  private static LinkedList<SearchHistoryCallback> sPendingCallbacks = new LinkedList<SearchHistoryCallback>();

  private Context mContext;
  SearchHistoryDatastore mDatastore;

  public SearchHistoryManager(Context context) {
    mContext = context;
    mDatastore = new SearchHistoryDatastore(mContext);
  }

  public interface SearchHistoryCallback {
    public void onSearchHistoryRetrieved(List<SearchHistoryRecord> records);
  }

  public void getHistoricTerms(final SearchHistoryCallback callback) {
    if (callback == null) {
      throw new IllegalArgumentException("SearchHistoryCallback must not be null");
    }

    // While a load is pending, this callback is queued and called once the load finishes.
    if (sCacheLoadInProgress) {
      sPendingCallbacks.add(callback);
    } else {
      if (!sHasLoadedCache) {
        sCacheLoadInProgress = true;
        // The load runs later on the looper of the calling thread, which must have one.
        new Handler().post(new Runnable() {

          @Override
          public void run() {
            // Callbacks receive the shared cache list itself, not a copy.
            sCachedRecords.addAll(mDatastore.getAllHistoryRecords());
            sHasLoadedCache = true;
            sCacheLoadInProgress = false;
            callback.onSearchHistoryRetrieved(sCachedRecords);
            List<SearchHistoryCallback> pending = new LinkedList<SearchHistoryCallback>(sPendingCallbacks);
            sPendingCallbacks.clear();
            for (SearchHistoryCallback pendingCallback : pending) {
              pendingCallback.onSearchHistoryRetrieved(sCachedRecords);
            }
          }
        });
      } else {
        callback.onSearchHistoryRetrieved(sCachedRecords);
      }
    }
  }

  public void addTerm(String newTerm) {
    final SearchHistoryRecord record = new SearchHistoryRecord(newTerm);
    if (sHasLoadedCache) {
      addRecordAndPersist(record);
    } else {
      // The term is added only once history has loaded. If a load is already pending, this
      // callback is queued and the term is added when the load finishes.
      getHistoricTerms(new SearchHistoryCallback() {
        @Override
        public void onSearchHistoryRetrieved(List<SearchHistoryRecord> records) {
          addRecordAndPersist(record);
        }
      });
    }
  }

  private void addRecordAndPersist(final SearchHistoryRecord record) {
    SearchHistoryRecord recordToDelete = null;
    // Check if this term exists in our cached set. If so, delete it.
    for (SearchHistoryRecord cachedRecord : sCachedRecords) {
      if (cachedRecord.getTerm().equals(record.getTerm())) {
        recordToDelete = cachedRecord;
      }
    }
    // If we found records to remove, remove it from our cache
    if (recordToDelete != null) {
      sCachedRecords.remove(recordToDelete);
    }
    sCachedRecords.addFirst(record);
    // See if we're over the limit. If so, prune.
    if (recordToDelete == null && sCachedRecords.size() > MAX_RECORDS) {
      recordToDelete = sCachedRecords.removeLast();
    }
    final SearchHistoryRecord finalRecordToDelete = recordToDelete;

    new Handler().post(new Runnable() {

      @Override
      public void run() {
        // The duplicate or pruned record is deleted before the new one is stored.
        if (finalRecordToDelete != null) {
          mDatastore.delete(finalRecordToDelete);
        }
        mDatastore.put(record);
      }
    });
  }

  public void clearHistory() {
    sCachedRecords.clear();
    mDatastore.clear();
    // Marked loaded so later calls return the empty cache without reading the database.
    sHasLoadedCache = true;
  }

}

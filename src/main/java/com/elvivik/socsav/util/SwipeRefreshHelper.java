/*
 * Tracks outstanding request ids for a SwipeRefreshLayout and turns its refresh indicator off once
 * every registered request has returned.
 */
package com.elvivik.socsav.util;

import android.support.v4.widget.SwipeRefreshLayout;

import com.elvivik.socsav.R;

import java.util.ArrayList;
import java.util.List;

public class SwipeRefreshHelper {
    private List<Long> mRequestIds;
    private SwipeRefreshLayout mLayout;

    public SwipeRefreshHelper(SwipeRefreshLayout layout) {
        mLayout = layout;
        mRequestIds = new ArrayList<Long>();
        
        setColors(mLayout);
    }
    
    private void setColors(SwipeRefreshLayout swipeRefreshLayout) {
        swipeRefreshLayout.setColorScheme(R.color.eden_teal, R.color.eden_red, R.color.eden_teal, R.color.eden_red);
    }

    public void registerApiCall(long requestId) {
        mRequestIds.add(requestId);
    }
    
    public void onApiCallReturned(long requestId) {
        // Removes by Long value, not by index, one occurrence per call, so a duplicate id must
        // return twice. An unknown id still triggers the empty check.
        mRequestIds.remove(Long.valueOf(requestId));
        
        if (mRequestIds.isEmpty()) {
            mLayout.setRefreshing(false);
        }
    }
    
    public int pendingRequestCount(){
        return mRequestIds.size();
    }
}

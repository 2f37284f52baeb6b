/*
 * Adapter with exactly one disabled row, built in code as a padded frame holding a centred
 * ProgressBar.
 */
package com.elvivik.socsav.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Placeholder adapter shown until the first data arrives: a single, non-clickable row holding a
 * centred progress spinner. Having one row keeps the list's empty view hidden while loading.
 */
public class MyOffersLoadingAdapter extends BaseAdapter {
    private static final int ROW_PADDING_DP = 24;

    private final Context context;

    public MyOffersLoadingAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Object getItem(int position) {
        // No data backs the row, so the item is null and the id is just the position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes ListView consult isEnabled, which rejects every position, so the
        // row cannot be clicked or selected.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView != null) {
            // There is only one kind of row, so any recycled view is already the spinner row and
            // is returned unchanged.
            return convertView;
        }
        FrameLayout row = new FrameLayout(context);
        row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        // 24 dp above and below the spinner, so 72 px at density 3, truncated to an int.
        int padding = (int) (ROW_PADDING_DP * context.getResources().getDisplayMetrics().density);
        row.setPadding(0, padding, 0, padding);
        row.addView(new ProgressBar(context), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return row;
    }
}

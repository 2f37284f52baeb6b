package com.elvivik.socsav.widget;

/*
 * An interface allowing a list view subclass or wrapper
 * to notify its container of scroll position changes. 
 */
public interface IListViewScroll {
    /**
     * Gets the index of the first visible item and how many items are visible.
     */
    public void onListScrollChanged(final int firstVisibleItem, final int visibleItemCount);
}

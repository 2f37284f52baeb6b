/*
 * computeScrollY builds a table of the top offset of every adapter item. getComputedScrollY
 * combines that table with the first visible child's top to give the scroll distance. Until
 * computeScrollY has run, the table is null and the result is 0.
 */
package com.elvivik.socsav.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that can report its scroll offset in pixels, for quick-return views. computeScrollY
 * measures every item of the current adapter (headers and footers included) and must be called
 * again whenever the adapter or its data changes.
 */
public class QuickReturnListView extends ListView {
    private int[] itemOffsetY;
    private boolean scrollIsComputed = false;

    public QuickReturnListView(Context context) {
        super(context);
    }

    public QuickReturnListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuickReturnListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Stores the Y offset of the top of each item from the top of the list content.
     */
    public void computeScrollY() {
        ListAdapter adapter = getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        itemOffsetY = new int[count];
        // Items are measured at the list's inner width once it is laid out, and unconstrained
        // before that, so text may wrap differently if this runs before the first layout.
        int widthSpec = getWidth() > 0
                ? MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int i = 0; i < count; i++) {
            // A new view is built for each item with no convertView, so the cost grows with the
            // whole adapter, not only the visible rows.
            View view = adapter.getView(i, null, this);
            view.measure(widthSpec, heightSpec);
            itemOffsetY[i] = height;
            // A divider is counted after every item, so items 100 and 60 px tall with a 2 px
            // divider get offsets 0 and 102.
            height += view.getMeasuredHeight() + getDividerHeight();
        }
        scrollIsComputed = true;
    }

    public boolean scrollYIsComputed() {
        return scrollIsComputed;
    }

    /**
     * How far the content is scrolled, in pixels; 0 when nothing is laid out.
     */
    public int getComputedScrollY() {
        View first = getChildAt(0);
        int position = getFirstVisiblePosition();
        // A position past the end of the stored table, as after the adapter grows, also gives 0.
        if (first == null || itemOffsetY == null || position >= itemOffsetY.length) {
            return 0;
        }
        // A partly scrolled-off child has a negative top, so subtracting it adds the hidden part:
        // offset 102 with top -30 gives 132.
        return itemOffsetY[position] - first.getTop();
    }
}

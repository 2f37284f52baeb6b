/*
 * Collapse fades the group's on-screen child rows over 200 ms and posts the real collapseGroup
 * after that delay. Measurement forces an exact height on non-root instances that have a row
 * height. The nested adapter base class routes the standard child methods to its abstract getReal
 * methods.
 */
package com.elvivik.socsav.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * ExpandableListView with animated collapse: the group's visible children fade out, then the group
 * collapses, so OnGroupCollapseListener fires after the call returns. Expansion is immediate.
 * <p>
 * A non-root instance (nested as a row of another list, which measures it with no height limit)
 * is numRows * rowHeight tall once a row height is set; the root instance measures normally.
 */
public class AnimatedExpandableListView extends ExpandableListView {
    private static final long ANIMATION_DURATION = 200;

    private boolean isRoot;
    private int rowHeight;
    /**
     * numRows starts at 1, so a non-root list given only a row height is one row tall.
     */
    private int numRows = 1;

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsRoot(boolean isRoot) {
        this.isRoot = isRoot;
        requestLayout();
    }

    public void setRowHeight(int rowHeight) {
        this.rowHeight = rowHeight;
        requestLayout();
    }

    public void setNumRows(int numRows) {
        this.numRows = numRows;
        requestLayout();
    }

    public boolean expandGroupWithAnimation(int groupPos) {
        // Expands at once with no animation and returns expandGroup's result.
        return expandGroup(groupPos);
    }

    /**
     * Returns false when the group is not expanded.
     */
    public boolean collapseGroupWithAnimation(final int groupPos) {
        if (!isGroupExpanded(groupPos)) {
            return false;
        }
        // Only attached rows can be animated, so the loop walks list positions from the first
        // visible one across the attached children.
        final int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            long packed = getExpandableListPosition(first + i);
            // Packed positions separate group rows from child rows, so only this group's children
            // fade and its header stays visible.
            if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_CHILD && getPackedPositionGroup(packed) == groupPos) {
                AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
                fadeOut.setDuration(ANIMATION_DURATION);
                // Fill-after keeps the faded rows transparent until the delayed collapse runs,
                // instead of snapping back to full opacity.
                fadeOut.setFillAfter(true);
                getChildAt(i).startAnimation(fadeOut);
            }
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < getChildCount(); i++) {
                    // Every attached child's animation is cleared before collapsing, so row views
                    // reused later are not left transparent.
                    getChildAt(i).clearAnimation();
                }
                collapseGroup(groupPos);
            }
        }, ANIMATION_DURATION);
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!isRoot && rowHeight > 0) {
            // Replaces the parent's spec with an exact height, so numRows 4 and rowHeight 50
            // always give 200 px, whatever the parent offered.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(numRows * rowHeight, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Base adapter for this list: subclasses supply the children through getRealChildView and
     * getRealChildrenCount.
     */
    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

        /**
         * Supplies the child row views; getChildView delegates here unchanged.
         */
        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            return getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return getRealChildrenCount(groupPosition);
        }
    }
}

/*
 * Scrolls and flings only change a target offset and call requestLayout. onLayout then clamps the
 * target, recycles children that left either edge, adds adapter views to fill any gaps, and places
 * all children in one row from mDisplayOffset. Touch events go both to the children and to a
 * GestureDetector that drives scrolling, flinging and tap-to-click. Views that leave the screen
 * wait in one queue per adapter view type and come back as getView's convertView.
 */
package com.elvivik.socsav.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A horizontally scrolling list of an adapter's views, with recycling, fling and item clicks.
 * Only the items in view are attached; the ones that scroll out are kept for reuse by view type.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /** Adapter position of the first attached child. */
    private int mFirstPosition;
    /** Horizontal scroll offset of the content, between 0 and mMaxX. */
    private int mCurrentX;
    /**
     * Target scroll offset set by gestures or the scroller; onLayout copies it into mCurrentX
     * after moving the children.
     */
    private int mNextX;
    /**
     * Stays unbounded until the last adapter item is attached, so scrolling right has no limit
     * before then.
     */
    private int mMaxX = Integer.MAX_VALUE;
    /** Left edge of the first attached child, relative to this view. */
    private int mDisplayOffset;
    /**
     * Set by the observer so that the next layout rebuilds the children at the old scroll offset.
     */
    private boolean mDataChanged;
    /**
     * Indexed by adapter view type; each queue holds detached views ready to be passed as
     * convertView.
     */
    private final List<LinkedList<View>> mRecycled = new ArrayList<LinkedList<View>>();
    private final Scroller mScroller;
    private final GestureDetector mGesture;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            // Invalidated data drops the children and the scroll position, whereas onChanged keeps
            // the offset.
            reset();
            requestLayout();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops a running fling on touch; returning true is what lets the detector receive
                // the scroll and fling that follow.
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // A mostly horizontal drag keeps a scrolling parent from taking the gesture.
                if (Math.abs(distanceX) > Math.abs(distanceY)) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // distanceX is positive when the finger moves left, which raises the offset and
                // reveals items further right.
                mNextX += (int) distanceX;
                requestLayout();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The fling starts at the current target, bounded by 0 and mMaxX, and onLayout
                // reads its position each pass.
                mScroller.fling(mNextX, 0, (int) -velocityX, 0, 0, mMaxX, 0, 0);
                requestLayout();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Finds the child under the tap and reports it with its adapter position,
                // mFirstPosition plus the child's index.
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()
                            && e.getY() >= child.getTop() && e.getY() < child.getBottom()) {
                        int position = mFirstPosition + i;
                        performItemClick(child, position, mAdapter.getItemId(position));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        // Views from the old adapter are dropped so they are never handed to the new one as
        // convertView.
        mRecycled.clear();
        reset();
        requestLayout();
    }

    private void reset() {
        mFirstPosition = 0;
        mCurrentX = 0;
        mNextX = 0;
        mDisplayOffset = 0;
        mMaxX = Integer.MAX_VALUE;
        mScroller.forceFinished(true);
        // Detaches the children without requesting a layout, because callers either request one
        // themselves or are already inside onLayout.
        removeAllViewsInLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        // No selection in this list.
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children see the event first, then the detector always sees it too, so a press that
        // starts on an item can still scroll the list.
        boolean handled = super.dispatchTouchEvent(ev);
        handled |= mGesture.onTouchEvent(ev);
        return handled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // wrap_content height: as tall as the first item.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && mAdapter != null && mAdapter.getCount() > 0) {
            // Borrows a view for item 0 and recycles it at once, so item 0's height sets the
            // wrap_content height.
            View child = obtainView(0);
            measureItem(child);
            int height = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            recycle(0, child);
            setMeasuredDimension(getMeasuredWidth(), resolveSize(height, heightMeasureSpec));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mAdapter == null) {
            return;
        }
        // Rebuilds the children from position 0 with the scroll state reset, then applies the old
        // offset as the target. mMaxX stays unbounded until the last item is attached again.
        if (mDataChanged) {
            int oldX = mCurrentX;
            reset();
            mNextX = oldX;
            mDataChanged = false;
        }
        // While a fling runs, its current position replaces the target.
        if (mScroller.computeScrollOffset()) {
            mNextX = mScroller.getCurrX();
        }
        // Clamps the target to 0..mMaxX and stops any fling that reaches either end.
        if (mNextX <= 0) {
            mNextX = 0;
            mScroller.forceFinished(true);
        }
        if (mNextX >= mMaxX) {
            mNextX = mMaxX;
            mScroller.forceFinished(true);
        }

        // dx is the shift to apply to the children: scrolling 30 px right gives mNextX = mCurrentX
        // + 30 and dx = -30, moving every child 30 px left.
        int dx = mCurrentX - mNextX;
        // Removal and filling test edges with dx added before positionItems moves anything.
        // mCurrentX is updated last because fillList uses its old value to compute mMaxX.
        removeNonVisibleItems(dx);
        fillList(dx);
        positionItems(dx);
        mCurrentX = mNextX;

        // A running fling keeps posting layout requests until the scroller finishes.
        if (!mScroller.isFinished()) {
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    private void removeNonVisibleItems(int dx) {
        View child = getChildAt(0);
        // A child whose right edge would reach 0 or less after the shift is gone on the left;
        // adding its width to mDisplayOffset keeps the remaining children where they were.
        while (child != null && child.getRight() + dx <= 0) {
            mDisplayOffset += child.getMeasuredWidth();
            recycle(mFirstPosition, child);
            removeViewInLayout(child);
            mFirstPosition++;
            child = getChildAt(0);
        }
        child = getChildAt(getChildCount() - 1);
        // Children whose left edge would reach the width or beyond are removed from the right end;
        // mFirstPosition does not change.
        while (child != null && child.getLeft() + dx >= getWidth()) {
            recycle(mFirstPosition + getChildCount() - 1, child);
            removeViewInLayout(child);
            child = getChildAt(getChildCount() - 1);
        }
    }

    private void fillList(int dx) {
        // Right of the last attached child.
        View last = getChildAt(getChildCount() - 1);
        // With no children the fill starts at x 0 from mFirstPosition.
        int edge = last != null ? last.getRight() : 0;
        int position = mFirstPosition + getChildCount();
        // Appends items while the shifted right edge is still inside the view and items remain.
        while (edge + dx < getWidth() && position < mAdapter.getCount()) {
            View child = obtainView(position);
            addItem(child, -1);
            edge += child.getMeasuredWidth();
            if (position == mAdapter.getCount() - 1) {
                // Attaching the last item fixes the maximum offset as the current offset plus its
                // right edge minus the width. For example, mCurrentX 100, edge 900 and width 480
                // give 520; content narrower than the view gives 0.
                mMaxX = Math.max(0, mCurrentX + edge - getWidth());
            }
            position++;
        }
        // Left of the first attached child.
        View first = getChildAt(0);
        edge = first != null ? first.getLeft() : 0;
        // Prepends earlier items while a gap would show on the left, moving mDisplayOffset left by
        // each width so that positioning starts from the new first child.
        while (edge + dx > 0 && mFirstPosition > 0) {
            mFirstPosition--;
            View child = obtainView(mFirstPosition);
            addItem(child, 0);
            edge -= child.getMeasuredWidth();
            mDisplayOffset -= child.getMeasuredWidth();
        }
    }

    private void positionItems(int dx) {
        // Children are placed edge to edge from the shifted offset, ignoring margins and left
        // padding, with their tops at the top padding.
        mDisplayOffset += dx;
        int left = mDisplayOffset;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int width = child.getMeasuredWidth();
            child.layout(left, getPaddingTop(), left + width, getPaddingTop() + child.getMeasuredHeight());
            left += width;
        }
    }

    private View obtainView(int position) {
        int type = mAdapter.getItemViewType(position);
        // A view type with no queue yet, or an empty queue, yields a null convertView, so the
        // adapter builds a new view.
        View convertView = type >= 0 && type < mRecycled.size() ? mRecycled.get(type).poll() : null;
        return mAdapter.getView(position, convertView, this);
    }

    private void recycle(int position, View view) {
        int type = mAdapter.getItemViewType(position);
        // Negative view types are never kept for reuse.
        if (type < 0) {
            return;
        }
        while (mRecycled.size() <= type) {
            mRecycled.add(new LinkedList<View>());
        }
        mRecycled.get(type).offer(view);
    }

    private void addItem(View child, int index) {
        LayoutParams params = child.getLayoutParams();
        if (params == null) {
            // Views with no layout params default to their own width and the full height.
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        }
        // Passing true stops this add from requesting another layout, since it runs during
        // onLayout.
        addViewInLayout(child, index, params, true);
        measureItem(child);
    }

    private void measureItem(View child) {
        LayoutParams params = child.getLayoutParams();
        int width = params != null ? params.width : LayoutParams.WRAP_CONTENT;
        int height = params != null ? params.height : LayoutParams.MATCH_PARENT;
        // A match_parent height becomes the list's inner height once the list is measured, and a
        // fixed height is exact. Anything else, including match_parent before the first measure,
        // is unspecified.
        int heightSpec = getMeasuredHeight() > 0 && height == LayoutParams.MATCH_PARENT
                ? MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY)
                : height >= 0 ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // Fixed widths are exact; wrap_content and match_parent widths are unspecified, so such
        // items take their natural width.
        int widthSpec = width >= 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(widthSpec, heightSpec);
    }
}

/*
 * Lays out adapter items in a grid of fixed-height rows and shows only the first initial-row-count
 * rows until an expand is requested. onMeasure derives the column count, stretched column width
 * and visible row count from the available width and item count. onLayout then creates or removes
 * child views to match and places them row by row. After each layout the hidden item count and the
 * default, collapsed or expanded state are recomputed, and listener callbacks are posted when they
 * change. Setter changes discard the children for a full rebuild, while expand and collapse keep
 * them so an optional layout transition can animate the difference.
 */
package com.elvivik.socsav.widget;

import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.elvivik.socsav.R;

/*
 * Grid-style adapter view that shows a limited number of rows until it is expanded.
 */
public class ExpandableAdapterView extends AdapterView<BaseAdapter> {
    /**
     * STATE_DEFAULT means every item fits in the initial rows; the other two apply only when items
     * remain beyond them, chosen by whether an expand was requested.
     */
    public static final int STATE_DEFAULT = 0;
    public static final int STATE_COLLAPSED = 1;
    public static final int STATE_EXPANDED = 2;

    /**
     * Stretch columns as needed to fill any extra horizontal space.
     */
    private static final int STRETCH_COLUMN_WIDTH = 2;

    /**
     * Stretch the spacing between columns as needed to fill any extra horizontal space.
     */
    private static final int STRETCH_SPACING = 1;

    /**
     * Does not stretch anything. Just leaves extra space empty.
     */
    private static final int NO_STRETCH = 0;

    // Notified when the view switches between its expanded and collapsed states
    public static interface OnStateChangedListener {
        /**
         * Posted from layout when the computed state differs from the previous one.
         */
        public void onStateChanged(int oldState, int newState);

        /**
         * Called synchronously from setExpandRequested, before the relayout, and only when the
         * requested value changes.
         */
        public void onStateChangeRequested(boolean expandRequested);

        /**
         * Posted from layout when the number of items without a child view changes.
         */
        public void onHiddenViewCountChanged(int hiddenViewCount);
    }

    /**
     * No-op callbacks, so a listener can override only the ones it needs.
     */
    public static class SimpleOnStateChangedListener implements OnStateChangedListener {

        @Override
        public void onStateChanged(int oldState, int newState) {}

        @Override
        public void onStateChangeRequested(boolean expandRequested) {}

        @Override
        public void onHiddenViewCountChanged(int hiddenViewCount) {}
    }

    /**
     * Row count, column width and row height are applied only when positive, both spacings always
     * with 0 as default, and the stretch mode defaults to column-width stretching. With no items
     * and no children yet, these setters only store values.
     */
    public ExpandableAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Read columns limit and row height from attributes
        TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.ExpandableAdapterView);

        int initialRowCount = a.getInteger(2, 0);
        if (initialRowCount > 0) {
            setInitialRowCount(initialRowCount);
        }

        int vSpacing =
                a.getDimensionPixelOffset(1, 0);
        setVerticalSpacing(vSpacing);

        int hSpacing =
                a.getDimensionPixelOffset(0, 0);
        setHorizontalSpacing(hSpacing);

        int columnWidth =
                a.getDimensionPixelOffset(3, -1);
        if (columnWidth > 0)
            setColumnWidth(columnWidth);

        int rowHeight = a.getDimensionPixelOffset(4, 0);
        if (rowHeight > 0)
            setRowHeight(rowHeight);

        int stretchMode = a.getInt(5, STRETCH_COLUMN_WIDTH);
        if (stretchMode >= 0) {
            setStretchMode(stretchMode);
        }

        a.recycle();

        mStateChangeTransitionListener = new StateChangeTransitionListener();
    }

    public BaseAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Like the setters below, the value is stored and, only if it changed, the children are
     * discarded so the next layout rebuilds them with the new geometry.
     */
    public void setInitialRowCount(int initialRowCount) {
        if (initialRowCount != mInitialRowCount) {
            mInitialRowCount = initialRowCount;
            requestLayoutIfNecessary();
        }
    }

    public int getInitialRowCount() {
        return mInitialRowCount;
    }

    public void setRowHeight(int rowHeight) {
        if (rowHeight != mRowHeight) {
            mRowHeight = rowHeight;
            requestLayoutIfNecessary();
        }
    }

    public void setHorizontalSpacing(int horizontalSpacing) {
        if (horizontalSpacing != mRequestedHorizontalSpacing) {
            mRequestedHorizontalSpacing = horizontalSpacing;
            requestLayoutIfNecessary();
        }
    }

    public void setColumnWidth(int columnWidth) {
        if (columnWidth != mRequestedColumnWidth) {
            mRequestedColumnWidth = columnWidth;
            requestLayoutIfNecessary();
        }
    }

    public void setVerticalSpacing(int verticalSpacing) {
        if (verticalSpacing != mVerticalSpacing) {
            mVerticalSpacing = verticalSpacing;
            requestLayoutIfNecessary();
        }
    }

    public void setStretchMode(int stretchMode) {
        if (stretchMode != mStretchMode) {
            mStretchMode = stretchMode;
            requestLayoutIfNecessary();
        }
    }

    /**
     * The first reset still sees the old item count, so old children are cleared even when the new
     * adapter is empty; the second one triggers a layout when the new adapter has items. A null
     * adapter leaves the item count at 0.
     */
    public void setAdapter(BaseAdapter adapter) {
        // remove observer on current, i.e: discard last data
        if (mAdapter != null && mDataSetObserver != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }

        // Slate for recycling / reset state
        requestLayoutIfNecessary();

        // Add new data
        mAdapter = adapter;
        if (mAdapter != null) {
            mItemCount = mAdapter.getCount();

            mDataSetObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    // Layout, remainder and hidden-count calculations all read this cached count
                    // rather than the adapter.
                    mItemCount = mAdapter.getCount();

                    // Recycle so we re-load up-to-date data into the views we need
                    requestLayoutIfNecessary();
                }
            };
            mAdapter.registerDataSetObserver(mDataSetObserver);
        } else {
            mItemCount = 0;
        }

        requestLayoutIfNecessary();
    }

    public int getOldState() {
        return mOldState;
    }

    public int getCurrentState() {
        return mCurrentState;
    }

    /**
     * The shared listener moves from the old transition to the new one, so only the current
     * transition restores the original layout transition. Passing null makes expand and collapse
     * relayout without animation.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setStateChangeTransition(LayoutTransition transition) {
        if (mStateChangeTransition != null) {
            mStateChangeTransition.removeTransitionListener(mStateChangeTransitionListener);
        }

        mStateChangeTransition = transition;

        if (mStateChangeTransition != null) {
            mStateChangeTransition.addTransitionListener(mStateChangeTransitionListener);
        }
    }

    public LayoutTransition getStateChangeTransition() {
        return mStateChangeTransition;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean isStateChangeTransitionRunning() {
        return mStateChangeTransition != null && mStateChangeTransition.isRunning();
    }

    /**
     * Repeated calls with the same value do nothing; the new row cap takes effect in the next
     * onMeasure through determineRows.
     */
    public void setExpandRequested(boolean expandReqested) {
        if (mExpandRequested != expandReqested) {
            mExpandRequested = expandReqested;

            if (mOnStateChangedListener != null) {
                mOnStateChangedListener.onStateChangeRequested(expandReqested);
            }

            requestStateChangeLayout();
        }
    }

    public void setDefaultStateChangeTransition() {
        LayoutTransition transition = new LayoutTransition();

        setStateChangeTransition(transition);
    }

    /**
     * Saves whatever layout transition is installed and swaps in the state-change one for this
     * layout; the listener puts the saved one back when it ends. Children are not removed here, so
     * populateChildren only adds or removes the rows that change and the transition animates just
     * those.
     */
    private void requestStateChangeLayout() {
        if (mStateChangeTransition != null) {
            mStateChangeTransitionListener.setOriginalLayoutTransition(getLayoutTransition());
            setLayoutTransition(mStateChangeTransition);
        }

        requestLayout();
        invalidate();
    }

    public boolean isExpandRequested() {
        return mExpandRequested;
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mOnStateChangedListener = listener;
    }

    public OnStateChangedListener getOnStateChangedListener() {
        return mOnStateChangedListener;
    }

    public void expand() {
        setExpandRequested(true);
    }

    public void collapse() {
        setExpandRequested(false);
    }

    /**
     * 2 initial rows of 3 columns hold 6 items, so 8 items give a remainder of 2 and 6 items none.
     * Both methods use mNumColumns from the last measure pass.
     */
    public boolean hasRemainder() {
        return mInitialRowCount * mNumColumns < mItemCount;
    }

    public int getRemainder() {
        return mItemCount - mInitialRowCount * mNumColumns;
    }

    /**
     * After a reset the position is -1, for which getChildAt returns null.
     */
    public View getSelectedView() {
        return getChildAt(mSelectedPosition);
    }

    public void setSelection(int position) {
        mSelectedPosition = position;
    }

    public int getHiddenViewCount() {
        return mNumHiddenViews;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int widthComputate = getPaddingLeft() + getPaddingRight();

        // An available width of 0 leads to a single column.
        if (modeWidth == MeasureSpec.UNSPECIFIED)
            widthSize = widthComputate;

        int availableWidth = widthSize - getPaddingLeft() - getPaddingRight();

        determineColumns(availableWidth);
        determineColumnWidth(availableWidth);

        // The view shrinks to fit its columns exactly, e.g. 3 columns of 110 with spacing 10 and
        // no padding give 350.
        if (modeWidth == MeasureSpec.AT_MOST) {
            int columnsRequired = mNumColumns;

            widthSize = columnsRequired * mColumnWidth + Math.max(columnsRequired - 1, 0) * mHorizontalSpacing + widthComputate;
        }

        assert modeHeight == MeasureSpec.UNSPECIFIED;

        determineRows();

        int heightComputate = getPaddingTop() + getPaddingBottom();
        // Height covers only the visible rows, e.g. 2 rows of 100 with spacing 10 give 210 plus
        // padding; the parent's height size is not used.
        heightComputate += (mRowHeight * mNumRows) + (mVerticalSpacing * Math.max(mNumRows - 1, 0));

        setMeasuredDimension(widthSize, heightComputate);

        // Kept so children measured later in onLayout get specs derived from the same parent
        // specs.
        mWidthMeasureSpec = widthMeasureSpec;
        mHeightMeasureSpec = heightMeasureSpec;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // When bounds change, children are flagged so their next layout is not skipped, and are
        // re-measured to the current column width and row height.
        if (changed) {
            int childCount = getChildCount();

            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                lp.width = mColumnWidth;
                lp.height = mRowHeight;
                child.forceLayout();
                measureChild(child, lp);
            }
        }

        populateChildren();

        layoutChildren();

        invalidate();
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return generateDefaultLayoutParams();
    }

    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.LayoutParams(mColumnWidth, mRowHeight);
    }

    protected ViewGroup.LayoutParams generateDefaultExpandCollapseLayoutParams() {
        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        return p;
    }

    /**
     * Keeps child i bound to adapter item i: surplus children are removed from the end and missing
     * ones are created at their positions. Going from 3 rows of 3 to 2 rows removes children 6 to
     * 8; expanding again requests them anew from the adapter.
     */
    private void populateChildren() {
        int availableItemCount = mNumRows * mNumColumns;
        int neededItemCount = Math.min(availableItemCount, mItemCount);

        while (getChildCount() > neededItemCount) {
            View lastChild = getChildAt(getChildCount() - 1);
            removeViewInLayout(lastChild);
        }

        for (int i = getChildCount(); i < neededItemCount; i++) {
            makeAndAddView(i);
        }
    }

    /**
     * Children go left to right with the stretched spacing, wrapping after mNumColumns and
     * stopping once mNumRows rows are filled. Each new row starts below the previous row's last
     * child height plus vertical spacing.
     */
    private void layoutChildren() {
        int leftPosition = getPaddingLeft();
        int topPosition = getPaddingTop();

        int rowIdx = 0;
        int columnIdx = 0;

        int lastRowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childW = child.getMeasuredWidth();
            int childH = child.getMeasuredHeight();

            if (columnIdx >= mNumColumns) {
                if (rowIdx == mNumRows) {
                    break;
                }

                rowIdx++;

                if (rowIdx == mNumRows) {
                    break;
                }

                leftPosition = getPaddingLeft();
                topPosition += lastRowHeight;

                columnIdx = 0;
            }

            lastRowHeight = child.getMeasuredHeight() + mVerticalSpacing;
            child.layout(leftPosition, topPosition, leftPosition + childW, topPosition + childH);

            leftPosition += childW + mHorizontalSpacing;

            columnIdx++;

        }

        // update number of hidden views
        int numHiddenViews = mItemCount - getChildCount();
        if (numHiddenViews != mNumHiddenViews) {
            mNumHiddenViews = numHiddenViews;
            // Posted, so the listener runs after the current layout pass.
            post(mNotifyOnHiddenViewCountChanged);
        }

        // update state
        int state;

        // With 2 initial rows of 3, 8 items are collapsed unless an expand was requested, while 6
        // items stay default either way.
        if (hasRemainder()) {
            if (mExpandRequested) {
                state = STATE_EXPANDED;
            } else {
                state = STATE_COLLAPSED;
            }
        } else {
            state = STATE_DEFAULT;
        }

        // only do transition / notification if state has actually changed
        if (mCurrentState != state) {
            mOldState = mCurrentState;
            mCurrentState = state;

            post(mNotifyOnStateChanged);
        }
    }

    /**
     * Drops every child and the cached measure results so the next measure and layout rebuild all
     * children from the adapter; the selection is cleared too.
     */
    private void reset() {
        removeAllViewsInLayout();

        mWidthMeasureSpec = 0;
        mHeightMeasureSpec = 0;
        mNumColumns = 0;
        mNumRows = 0;
        mSelectedPosition = -1;
    }

    /**
     * Adds a view into the ExpandableAdapterView layout
     *
     * @param pos - view position. A new view is always requested from the adapter.
     */
    private View makeAndAddView(int pos) {
        View child = mAdapter.getView(pos, null, this);
        // The click reports the item position as both position and id.
        child.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                performItemClick(child, pos, pos);
            }
        });

        ViewGroup.LayoutParams layoutParams = generateDefaultLayoutParams();

        // The insert index equals pos because populateChildren appends children in order after the
        // existing ones.
        addViewInLayout(child, pos, layoutParams);
        measureChild(child, layoutParams);

        return child;
    }

    /**
     * Child specs come from the parent specs of the last onMeasure, with left and top padding as
     * used space and the fixed width and height from the layout params, which getChildMeasureSpec
     * turns into exact sizes.
     */
    private void measureChild(View child, ViewGroup.LayoutParams layoutParams) {
        int widthMeasureSpec = getChildMeasureSpec(mWidthMeasureSpec, getPaddingLeft(), layoutParams.width);
        int heightMeasureSpec = getChildMeasureSpec(mHeightMeasureSpec, getPaddingTop(), layoutParams.height);

        child.measure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Counts one spacing fewer than columns: 500 wide with 100-wide columns and spacing 20 gives
     * 520 / 120 = 4. Without a positive requested width, or when none fit, one column is used.
     */
    private void determineColumns(int width) {
        if (mRequestedColumnWidth > 0) {
            mNumColumns = (width + mRequestedHorizontalSpacing) / (mRequestedColumnWidth + mRequestedHorizontalSpacing);
        }
        else {
            mNumColumns = 0;
        }

        if (mNumColumns <= 0)
            mNumColumns = 1;
    }

    /**
     * Splits the width left after the requested columns and gaps: 500 available, 4 columns of 100
     * and spacing 20 leave 40, so column stretching gives 110-wide columns and spacing stretching
     * gives 20 + 40 / 3 = 33. With no requested width and one column, column stretching makes that
     * column the full available width.
     */
    private void determineColumnWidth(int width) {
        // Column width and horizontal spacing may change here for stretching, initialize with default values for non-stretch
        int columnWidth = mRequestedColumnWidth;
        int horizontalSpacing = mRequestedHorizontalSpacing;

        int stretchMode = mStretchMode;
        if (stretchMode != NO_STRETCH) {
            int spaceLeftOver = width - (mNumColumns * columnWidth) - (Math.max(mNumColumns - 1, 0) * horizontalSpacing);

            switch (stretchMode) {
                case STRETCH_COLUMN_WIDTH:
                    horizontalSpacing = mRequestedHorizontalSpacing;
                    columnWidth = mRequestedColumnWidth + spaceLeftOver / mNumColumns;
                    break;
                case STRETCH_SPACING:
                    columnWidth = mRequestedColumnWidth;
                    if (mNumColumns > 1) {
                        horizontalSpacing = mRequestedHorizontalSpacing + spaceLeftOver / (mNumColumns - 1);
                    } else {
                        horizontalSpacing = mRequestedHorizontalSpacing + spaceLeftOver;
                    }
                    break;
                default:
                    // unknown stretch modes keep the current column width and spacing
                    return;
            }
        }

        mColumnWidth = columnWidth;
        mHorizontalSpacing = horizontalSpacing;
    }

    /**
     * Rows needed for all items, rounded up, e.g. 8 items in 3 columns need 3. Unless an expand
     * was requested the count is capped at the initial row count, so with its default of 0 no rows
     * are shown.
     */
    private void determineRows() {
        mNumRows = (int)Math.ceil(mItemCount / ((double)mNumColumns));
        if (!mExpandRequested) {
            mNumRows = Math.min(mNumRows, mInitialRowCount);
        }
    }

    /**
     * Nothing happens while there are neither children nor items; otherwise every child is
     * discarded and rebuilt on the next layout.
     */
    private void requestLayoutIfNecessary() {
        if (getChildCount() > 0 || mItemCount > 0) {
            reset();
            requestLayout();
            invalidate();
        }
    }

    private OnStateChangedListener mOnStateChangedListener;
    /**
     * Reads the old and current state when it runs, not when it was posted.
     */
    private final Runnable mNotifyOnStateChanged = new Runnable() {
        public void run() {
            if (mOnStateChangedListener != null) {
                mOnStateChangedListener.onStateChanged(mOldState, mCurrentState);
            }
        }
    };
    private final Runnable mNotifyOnHiddenViewCountChanged = new Runnable() {
        public void run() {
            if (mOnStateChangedListener != null) {
                mOnStateChangedListener.onHiddenViewCountChanged(mNumHiddenViews);
            }
        }
    };

    private BaseAdapter mAdapter;
    private DataSetObserver mDataSetObserver;

    private int mInitialRowCount;

    private int mItemCount;
    private int mNumColumns;
    private int mNumRows;

    /**
     * Parent measure specs from the last onMeasure, 0 after a reset.
     */
    private int mWidthMeasureSpec;
    private int mHeightMeasureSpec;

    private int mRowHeight;
    /**
     * Column width and spacing after stretching, used for layout; the requested fields keep the
     * configured values.
     */
    private int mColumnWidth;

    private int mRequestedColumnWidth;
    private int mRequestedHorizontalSpacing;

    private int mVerticalSpacing;
    private int mHorizontalSpacing;

    /**
     * Item count minus child count after the last layout.
     */
    private int mNumHiddenViews;

    private int mStretchMode = STRETCH_COLUMN_WIDTH;

    private LayoutTransition mStateChangeTransition;
    private final StateChangeTransitionListener mStateChangeTransitionListener;

    /**
     * Restores the layout transition that was installed before an expand or collapse; the restore
     * is posted so it happens outside the transition callback.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private final class StateChangeTransitionListener implements LayoutTransition.TransitionListener {
        private LayoutTransition originalLayoutTransition;

        public void setOriginalLayoutTransition(LayoutTransition originalLayoutTransition) {
            this.originalLayoutTransition = originalLayoutTransition;
        }

        @Override
        public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {}

        @Override
        public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
            // endTransition fires for each animated child; only when nothing is running any more
            // is the original put back.
            if (!transition.isRunning()) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        setLayoutTransition(originalLayoutTransition);
                    }
                });
            }
        }
    }

    private int mOldState;
    private int mCurrentState;

    /**
     * Lifts the row cap in determineRows while true.
     */
    private boolean mExpandRequested;
    private int mSelectedPosition;


}

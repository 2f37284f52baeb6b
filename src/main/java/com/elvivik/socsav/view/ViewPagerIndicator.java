/*
 * Custom view that draws one dot per page, sized in dp and centred both ways within its padding.
 * setPageCount changes the row's size and requests a relayout, while selectPage only repaints.
 */
package com.elvivik.socsav.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.elvivik.socsav.R;

/**
 * A row of page dots, centred in the view, with the current page highlighted. Page 0 is current
 * at start.
 */
public class ViewPagerIndicator extends View {
    private static final float DOT_RADIUS_DP = 4f;
    private static final float DOT_GAP_DP = 8f;

    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float gap;

    private int pageCount;
    private int selectedPage;

    public ViewPagerIndicator(Context context) {
        this(context, null);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Radius and gap are converted from dp once, so at density 2 the radius is 8 px and the
        // gap is 16 px.
        float density = getResources().getDisplayMetrics().density;
        radius = DOT_RADIUS_DP * density;
        gap = DOT_GAP_DP * density;
        selectedPaint.setColor(getResources().getColor(R.color.eden_red));
        unselectedPaint.setColor(getResources().getColor(R.color.eden_grey_2));
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        // Keeps the highlighted dot inside the new range: shrinking below the current selection
        // jumps back to page 0.
        if (selectedPage >= pageCount) {
            selectedPage = 0;
        }
        requestLayout();
        invalidate();
    }

    /**
     * Positions outside 0..pageCount-1 are ignored.
     */
    public void selectPage(int page) {
        if (page >= 0 && page < pageCount) {
            selectedPage = page;
            invalidate();
        }
    }

    private float getDotsWidth() {
        // n dots of diameter 2r plus n-1 gaps, so 3 pages with r 8 and gap 16 give 48 + 32 = 80
        // px.
        return pageCount == 0 ? 0 : pageCount * 2 * radius + (pageCount - 1) * gap;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The wanted size is the dot row plus padding, rounded up, and resolveSize lets the
        // parent's spec cap or override it.
        int width = (int) Math.ceil(getDotsWidth()) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // The first centre sits one radius inside the centred row, so with content width 200 and a
        // row of 80 it lands at paddingLeft + 60 + 8.
        float cx = getPaddingLeft() + (contentWidth - getDotsWidth()) / 2f + radius;
        float cy = getPaddingTop() + contentHeight / 2f;
        for (int i = 0; i < pageCount; i++) {
            canvas.drawCircle(cx, cy, radius, i == selectedPage ? selectedPaint : unselectedPaint);
            cx += 2 * radius + gap;
        }
    }
}

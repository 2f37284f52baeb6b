package com.elvivik.socsav.view;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A helper to provide touch events for a view to other views
 */
public class ViewTouchDelegator implements View.OnTouchListener {

    private List<View> mDelegates;
    /**
     * -1 means no delegate is pressed. It is reset after every up or cancel.
     */
    private int mLastActionDownViewId = -1;

    /**
     * Delegates a views touch listener to child views that were actually touched on the screen
     *
     * NOTE: the given parent must also receive the MotionEvents properly as well
     * @param parent the view whose touch events are delegated
     */
    public ViewTouchDelegator(View parent) {
        parent.setOnTouchListener(this);
        mDelegates = new ArrayList<View>();
    }

    /**
     * Add a delegate view
     */
    public void addDelegate(View view) {
        mDelegates.add(view);
    }

    /**
     * Calls android.view.View#performClick() if an MotionEvent.ACTION_UP (click) was on the last ACTION_DOWN action
     * against a delegate
     * @return false for multi-touch events, true otherwise
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // no multi-touch
        if (event.getPointerCount() > 1) {
            // Returning false leaves multi-touch events unconsumed.
            return false;
        }

        final View view = findViewFromEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                mLastActionDownViewId = view != null ? view.getId() : -1;
                break;
            }
            case MotionEvent.ACTION_UP: {
                // A click needs the down and up to land on views with the same id, so delegates
                // sharing an id count as one target.
                if (view != null && mLastActionDownViewId == view.getId()) {
                    view.performClick();
                }
                mLastActionDownViewId = -1;
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                mLastActionDownViewId = -1;
            default:
                break;
        }

        // Every single-pointer event is consumed, even one that misses all delegates. The parent's
        // own onTouchEvent is then not called for it.
        return true;
    }

    /**
     * Returns a {@link android.view.View} if the viewport is in a {@link android.view.View}'s boundaries on screen
     * @param event the touch event
     * @return the last delegate containing the event, or null
     */
    private View findViewFromEvent(MotionEvent event) {
        View view = null;

        // No early exit: when delegates overlap, the last added one containing the point wins.
        for (View delegate : mDelegates) {
            if (isEventWithinViewBounds(delegate, event)) {
                view = delegate;
            }
        }

        return view;
    }

    /**
     * Checks if a view is intersected on screen
     * @param view the view to check
     * @param event the touch event
     * @return true if the event lies within the view's screen bounds
     */
    private boolean isEventWithinViewBounds(View view, MotionEvent event) {
        int coords[] = new int[2];
        view.getLocationOnScreen(coords);
        final int x = coords[0];
        final int y = coords[1];

        // Compares raw screen coordinates with the view's on-screen location. All edges are
        // inclusive, so a point exactly on the right or bottom edge counts as inside.
        return x <= event.getRawX() && y <= event.getRawY() &&
                (x  + view.getWidth())  >= event.getRawX() &&
                (y + view.getHeight()) >= event.getRawY();
    }
}

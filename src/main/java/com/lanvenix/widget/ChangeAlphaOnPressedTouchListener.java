package com.lanvenix.widget;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.lanvenix.util.view.ImageViewCompat;

public class ChangeAlphaOnPressedTouchListener implements View.OnTouchListener{

    private final int pressedAlpha;

    /**
     * @param pressedAlpha the alpha the {@link ImageView} should have when pressed. For details, see {@link ImageView#setImageAlpha(int)}.
     */
    public ChangeAlphaOnPressedTouchListener(int pressedAlpha) {
        this.pressedAlpha = pressedAlpha;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Throws ClassCastException if this listener is attached to anything other than an
        // ImageView.
        ImageView iv = (ImageView) v;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                ImageViewCompat.setAlpha(iv, pressedAlpha);
                break;
            }
            case MotionEvent.ACTION_UP: {
                // 255 is fully opaque, which restores the unpressed look.
                ImageViewCompat.setAlpha(iv, 255);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Dragging off the view restores full alpha, and dragging back on dims it again.
                if (isInsideViewBounds(v, event)){
                    ImageViewCompat.setAlpha(iv, pressedAlpha);
                } else {
                    ImageViewCompat.setAlpha(iv, 255);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:{
                ImageViewCompat.setAlpha(iv, 255);
                break;
            }
        }
        // The event is not consumed, so the view's own press and click handling still runs.
        return false;
    }

    /*
     * Only necessary for ACTION_MOVE as it is reporting out events outside of the bounds of this view
     * The MotionEvent is only concerned with two types of variables: raw event location and relative event location
     * Raw event location returns values relative to the origin of the screen and not this View. Therefore, the
     * .getRawX() and .getRawY() value can be very different than the relative location to this View. Thus,
     * If this view is very low on the screen .getRawX() and .getRawY() values may return something way outside of
     * this view's bounds. The only variables we are concerned with are relative to the view. So we should use
     * event.getX() and event.getY().
     */
    private static boolean isInsideViewBounds(View v, MotionEvent event){
        // The comparisons are strict, so a touch exactly at 0 or at the width or height counts as
        // outside.
        return (event.getX() > 0 &&
                event.getX() < v.getWidth() &&
                event.getY() > 0 &&
                event.getY() < v.getHeight());
    }
}

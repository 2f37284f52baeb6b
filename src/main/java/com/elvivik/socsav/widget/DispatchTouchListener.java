/*
 * Callback that receives a MotionEvent as it is dispatched.
 */
package com.elvivik.socsav.widget;

import android.view.MotionEvent;

public interface DispatchTouchListener {
	public void dispatchTouchEvent(MotionEvent ev);
}

package com.renvinor.ui;

import android.view.MotionEvent;

/**
 * Reads the coordinates of a single pointer of a multi-touch event.
 */
public final class MotionEventWrap {

	/** X position of the pointer at pointerIndex. */
	public static float getX(MotionEvent event, int pointerIndex) {
		return event.getX(pointerIndex);
	}

	/** Y position of the pointer at pointerIndex. */
	public static float getY(MotionEvent event, int pointerIndex) {
		return event.getY(pointerIndex);
	}
}

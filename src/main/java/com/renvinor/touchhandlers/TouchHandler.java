package com.renvinor.touchhandlers;

import android.view.MotionEvent;

/**
 * Receives the touch events of the map view and the gestures the click thread recognises in them.
 */
public interface TouchHandler {

	/**
	 * Handles a raw touch event.
	 * @return true if the event was consumed
	 */
	boolean onTouchEvent(MotionEvent event);

	/** A single tap at the given screen position. */
	void click(float xPos, float yPos);

	/** A finger held still at the given screen position for the long-press time. */
	void longClick(float xPos, float yPos);

	/** Two quick taps; the position is the first tap's. */
	void doubleClick(float xPos, float yPos);

	/** A short tap with two fingers. */
	void dualClick();

	/** Called when the map starts running. */
	void onStartMapping();

	/** Called when the map stops; background gesture detection must end. */
	void onStopMapping();

	/** A one-finger drag starts; the position is where the finger went down. */
	void singlePointer(float x1, float y1);

	/** A two-finger gesture starts; the positions are the last known ones of both fingers. */
	void dualPointer(float x1, float y1, float x2, float y2);
}

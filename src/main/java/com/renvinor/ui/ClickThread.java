package com.renvinor.ui;

import com.renvinor.touchhandlers.TouchHandler;

/**
 * Tells taps, long presses, double taps, two-finger taps and drag starts apart by time and
 * movement, and hands the gesture to a TouchHandler. Movement decides at once on the caller's
 * thread; timeouts are decided on a background thread. Once a gesture is decided isRunning()
 * turns false, and init() starts a fresh detection.
 */
public class ClickThread {
	/** Time a finger must stay down without moving to make a long click, in ms. */
	private static final long LONG_PRESS_TIME = 500;
	/** Time after a tap's up within which a second down makes a double tap, in ms. */
	private static final long DOUBLE_TAP_TIME = 300;
	/** Time after the second finger's down within which both must be up for a dual tap, in ms. */
	private static final long DUAL_TAP_TIME = 300;
	/** Distance in pixels a finger may move before the touch counts as a drag. */
	private static final float MOVE_THRESHOLD = 10;

	private static final int CLICK = 0;
	private static final int LONG_CLICK = 1;
	private static final int DOUBLE_CLICK = 2;
	private static final int DUAL_CLICK = 3;
	private static final int SINGLE_POINTER = 4;
	private static final int DUAL_POINTER = 5;

	/** A decided gesture, copied out of the monitor so the handler is called outside it. */
	private static final class Gesture {
		final int type;
		final float a, b, c, d;

		Gesture(int type, float a, float b, float c, float d) {
			this.type = type;
			this.a = a;
			this.b = b;
			this.c = c;
			this.d = d;
		}
	}

	private final TouchHandler handler;

	// Everything below is guarded by this.
	private Thread thread;
	private boolean running;
	private int fingers;
	/** A first tap has ended and a second one may still follow. */
	private boolean tapped;
	/** A second finger has touched during this gesture. */
	private boolean dual;
	private long downTime;
	private long upTime;
	private long dualTime;
	/** Where the finger at pointer index 0 went down; its movement is measured from here. */
	private float downX, downY;
	private float tapX, tapY;
	/** Last known positions of the fingers at pointer index 0 and 1. */
	private float x1, y1, x2, y2;

	public ClickThread(TouchHandler handler) {
		this.handler = handler;
	}

	/** Starts a fresh detection on a new thread. */
	public synchronized void init() {
		running = true;
		fingers = 0;
		tapped = false;
		dual = false;
		thread = new Thread(this::detect, "ClickThread");
		thread.setDaemon(true);
		thread.start();
		notifyAll(); // lets an old thread see that it is replaced
	}

	public synchronized boolean isRunning() {
		return running;
	}

	/** Ends detection without reporting anything. */
	public synchronized void stopThread() {
		running = false;
		thread = null;
		notifyAll();
	}

	public void pointer1Down(float x, float y) {
		down(x, y, true);
	}

	public void pointer2Down(float x, float y) {
		down(x, y, false);
	}

	public void pointer1Up() {
		up(true);
	}

	public void pointer2Up() {
		up(false);
	}

	/** Reports a drag start as soon as the finger at pointer index 0 leaves the threshold. */
	public void pointer1Moved(float x, float y) {
		Gesture gesture;
		synchronized (this) {
			if (!running || fingers == 0) {
				return;
			}
			x1 = x;
			y1 = y;
			float dx = x - downX;
			float dy = y - downY;
			if (dx * dx + dy * dy <= MOVE_THRESHOLD * MOVE_THRESHOLD) {
				return;
			}
			gesture = fingers == 2 ? finish(DUAL_POINTER, x1, y1, x2, y2) : finish(SINGLE_POINTER, downX, downY, 0, 0);
		}
		report(gesture);
	}

	/** Counts a finger down; index0 tells whether the new finger is at pointer index 0. */
	private synchronized void down(float x, float y, boolean index0) {
		if (!running) {
			return;
		}
		if (fingers == 0) { // first or second tap
			fingers = 1;
			downTime = System.currentTimeMillis();
			downX = x1 = x;
			downY = y1 = y;
		} else if (fingers == 1) { // second finger
			fingers = 2;
			dual = true;
			tapped = false;
			dualTime = System.currentTimeMillis();
			if (index0) { // the older finger moves to pointer index 1
				x2 = x1;
				y2 = y1;
				downX = x1 = x;
				downY = y1 = y;
			} else {
				x2 = x;
				y2 = y;
			}
		}
		notifyAll();
	}

	/** Counts a finger up; index0 tells whether the lifted finger was at pointer index 0. */
	private void up(boolean index0) {
		Gesture gesture = null;
		synchronized (this) {
			if (!running || fingers == 0) {
				return;
			}
			fingers--;
			if (fingers == 1) { // one of two fingers lifted: the other is now at pointer index 0
				if (index0) {
					x1 = x2;
					y1 = y2;
				}
				downX = x1;
				downY = y1;
			} else if (dual) {
				gesture = finish(DUAL_CLICK, 0, 0, 0, 0);
			} else if (tapped) {
				gesture = finish(DOUBLE_CLICK, tapX, tapY, 0, 0);
			} else { // the click waits for the double-tap window on the click thread
				tapped = true;
				upTime = System.currentTimeMillis();
				tapX = downX;
				tapY = downY;
			}
			notifyAll();
		}
		report(gesture);
	}

	/** Body of the click thread: waits for the deadline of the current state and decides on it. */
	private void detect() {
		Gesture gesture = null;
		synchronized (this) {
			try {
				while (running && thread == Thread.currentThread()) {
					long deadline;
					if (fingers > 0 && dual) {
						deadline = dualTime + DUAL_TAP_TIME;
					} else if (fingers == 1) {
						deadline = downTime + LONG_PRESS_TIME;
					} else if (tapped) {
						deadline = upTime + DOUBLE_TAP_TIME;
					} else { // no touch yet
						wait();
						continue;
					}
					long left = deadline - System.currentTimeMillis();
					if (left > 0) {
						wait(left);
					} else if (fingers == 2) {
						gesture = finish(DUAL_POINTER, x1, y1, x2, y2);
					} else if (dual) { // one finger left over from two: it pans
						gesture = finish(SINGLE_POINTER, downX, downY, 0, 0);
					} else if (fingers == 1) {
						gesture = finish(LONG_CLICK, downX, downY, 0, 0);
					} else {
						gesture = finish(CLICK, tapX, tapY, 0, 0);
					}
				}
			} catch (InterruptedException e) {
				return;
			}
		}
		report(gesture);
	}

	/** Ends detection and returns the gesture to report once the monitor is released. */
	private Gesture finish(int type, float a, float b, float c, float d) {
		running = false;
		thread = null;
		notifyAll();
		return new Gesture(type, a, b, c, d);
	}

	private void report(Gesture gesture) {
		if (gesture == null) {
			return;
		}
		switch (gesture.type) {
			case CLICK:
				handler.click(gesture.a, gesture.b);
				break;
			case LONG_CLICK:
				handler.longClick(gesture.a, gesture.b);
				break;
			case DOUBLE_CLICK:
				handler.doubleClick(gesture.a, gesture.b);
				break;
			case DUAL_CLICK:
				handler.dualClick();
				break;
			case SINGLE_POINTER:
				handler.singlePointer(gesture.a, gesture.b);
				break;
			case DUAL_POINTER:
				handler.dualPointer(gesture.a, gesture.b, gesture.c, gesture.d);
				break;
		}
	}
}

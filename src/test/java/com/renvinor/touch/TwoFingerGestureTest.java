/*
 * Two-finger gesture tests on the 480x800 map. Fingers moving up together tilt the map, down to a
 * 30 degree limit, even when the second finger joins a one-finger pan. Fingers moving apart zoom
 * within the zoom range, and a twist rotates only when rotation is allowed. A cancel during a
 * pinch must leave no finger down, so a later single-finger drag pans.
 */
package com.renvinor.touch;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;

import com.renvinor.components.Range;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TwoFingerGestureTest extends Touch {
	@Before
	public void start() {
		m.mapView.startMapping();
	}

	/** Fingers at center (240, 400) +- (dx, dy), moved through the given offsets; the first one is the down. */
	void twoFingers(float[][] offsets, boolean lift) {
		for (int i = 0; i < offsets.length; i++) {
			float dx = offsets[i][0], dy = offsets[i][1];
			float[] xy = { 240 - dx, 400 - dy, 240 + dx, 400 + dy };
			if (i == 0) {
				send(ACTION_DOWN, xy[0], xy[1]);
				send(261, xy);
			} else {
				send(ACTION_MOVE, xy);
			}
			if (lift && i == offsets.length - 1) {
				send(262, xy);
				send(ACTION_UP, xy[0], xy[1]);
			}
		}
	}

	@Test
	public void fingersMovingUpTogetherTilt() {
		send(ACTION_DOWN, 200, 700);
		// Both fingers, 80 px apart, move up from 700 to 580 in 15 px steps.
		for (int y = 700; y >= 580; y -= 15) {
			send(y == 700 ? 261 : ACTION_MOVE, 200, y, 280, y);
		}
		float tilt = m.mapView.getTilt();
		// A further 15 px up changes the tilt by 3 degrees from the value read before it.
		send(ACTION_MOVE, 200, 565, 280, 565);
		assertTrue(tilt < 85);
		assertEquals(tilt - 3, m.mapView.getTilt(), 0.05f); // 0.2 degrees a pixel
		send(ACTION_MOVE, 200, 100, 280, 100);
		// A long move up stops at the 30 degree limit.
		assertEquals(30, m.mapView.getTilt(), 1e-3f);
	}

	@Test
	public void secondFingerDuringPanTiltsFromWhereItLands() {
		send(ACTION_DOWN, 200, 700);
		send(ACTION_MOVE, 200, 685); // one-finger pan
		for (int y = 685; y >= 580; y -= 15) {
			send(y == 685 ? 261 : ACTION_MOVE, 200, y, 280, y);
		}
		assertTrue(m.mapView.getTilt() < 85);
	}

	@Test
	public void cancelDuringPinchLeavesNoFingerDown() {
		// Pinch moves only, no lift; the cancel then ends the gesture.
		twoFingers(new float[][] { { 0, 50 }, { 0, 56 }, { 0, 64 }, { 0, 76 } }, false);
		send(ACTION_CANCEL, 240, 324, 240, 476);
		float y = m.mapView.getFocusPoint().y;
		send(ACTION_DOWN, 240, 300);
		send(ACTION_MOVE, 240, 315);
		send(ACTION_MOVE, 240, 500);
		// The focus y grows, so the later drag panned as a one-finger gesture.
		assertTrue(m.mapView.getFocusPoint().y > y);
	}

	@Test
	public void pinchingApartZoomsInWithinRange() {
		m.components.constraints.setZoomRange(new Range(0, 3.5f));
		m.mapView.setZoom(2);
		twoFingers(new float[][] { { 0, 50 }, { 0, 56 }, { 0, 64 }, { 0, 76 }, { 0, 152 } }, false);
		// A zoom of 3 matches the span doubling from offset 76 to 152.
		assertEquals(3, m.mapView.getZoom(), 1e-3f);
		// A 600 px span would go past the range, so the zoom stops at its 3.5 maximum.
		send(ACTION_MOVE, 240, 100, 240, 700);
		assertEquals(3.5f, m.mapView.getZoom(), 1e-3f);
	}

	@Test
	public void twistingRotatesOnlyWhenRotatable() {
		float[][] twist = new float[6][];
		for (int i = 0; i < 6; i++) { // 0, 10, 20 (gesture told apart), then 30, 40, 50 degrees
			double a = Math.toRadians(i * 10);
			twist[i] = new float[] { (float) (100 * Math.cos(a)), (float) (100 * Math.sin(a)) };
		}
		m.components.constraints.setRotatable(false);
		twoFingers(twist, true);
		assertEquals(0, m.mapView.getRotation(), 0);
		m.components.constraints.setRotatable(true);
		twoFingers(twist, true);
		// About 30 degrees, matching the turn from 20 to 50 after the gesture is told apart.
		assertEquals(30, m.mapView.getRotation(), 0.5f);
	}
}

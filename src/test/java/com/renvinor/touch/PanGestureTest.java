/*
 * One-finger pan tests on the 480x800 map from Touch. A drag must move the focus by the dragged
 * world distance. Panning must clamp at the world's horizontal edge, or wrap when seamless pan is
 * on. Motion may continue after release only with kinetic panning on.
 */
package com.renvinor.touch;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;

import com.renvinor.components.MapPos;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PanGestureTest extends Touch {
	/**
	 * Half the x extent of TestMap's Mercator bounds.
	 */
	static final float EDGE = 20037508.34f;

	@Before
	public void start() {
		m.mapView.startMapping();
	}

	/**
	 * Returns the focus point read right after the final up event.
	 */
	MapPos drag(float x0, float y0, float x1, float y1) {
		send(ACTION_DOWN, x0, y0);
		send(ACTION_MOVE, x0, y0 + 15); // leaves the click slop: the pan starts at the down point
		send(ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
		send(ACTION_MOVE, x1, y1);
		send(ACTION_UP, x1, y1);
		return m.mapView.getFocusPoint();
	}

	@Test
	public void dragPansByDraggedDistance() {
		m.mapView.setZoom(4);
		MapPos f0 = m.mapView.getFocusPoint();
		MapPos a = m.mapView.screenToWorld(200, 300, 0), b = m.mapView.screenToWorld(300, 500, 0);
		MapPos f = drag(200, 300, 300, 500);
		// The focus moves against the drag, by the world distance between the down and up points
		// measured before dragging.
		assertEquals(f0.x - (b.x - a.x), f.x, 50);
		assertEquals(f0.y - (b.y - a.y), f.y, 50);
		assertTrue(f.x < -900000 && f.y > 1800000);
	}

	@Test
	public void horizontalEdgeClampsOrWrapsWhenSeamless() {
		m.mapView.setZoom(2);
		m.mapView.setFocusPoint(19000000, 0);
		float dx = m.mapView.screenToWorld(300, 400, 0).x - m.mapView.screenToWorld(200, 400, 0).x;
		// Dragging 100 px left would move the focus east by dx from 19000000, but it stops at
		// EDGE.
		assertEquals(EDGE, drag(300, 400, 200, 400).x, 50);
		m.components.options.setSeamlessHorizontalPan(true);
		m.mapView.setFocusPoint(19000000, 0);
		// With wrapping, a position past EDGE comes back by one world width, 2·EDGE.
		assertEquals(19000000 + dx - 2 * EDGE, drag(300, 400, 200, 400).x, 50);
	}

	@Test
	public void kineticPanningOnlyWhenEnabled() throws Exception {
		m.mapView.setZoom(6);
		float x = drag(240, 400, 140, 400).x;
		// Two frames 40 ms apart give a kinetic pan time to move; with it off, the focus must not
		// change at all.
		m.frame();
		Thread.sleep(40);
		m.frame();
		assertEquals(x, m.mapView.getFocusPoint().x, 0);
		m.components.options.setKineticPanning(true);
		x = drag(240, 400, 140, 400).x;
		m.frame();
		Thread.sleep(40);
		m.frame();
		// The drag went left, so the kinetic motion carries the focus east by more than 1000.
		assertTrue(m.mapView.getFocusPoint().x > x + 1000);
	}
}

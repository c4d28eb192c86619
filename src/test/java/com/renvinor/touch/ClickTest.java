/*
 * Checks how touches on the map view reach the MapListener: taps and long presses on the map, a
 * marker and its label, and double-tap and two-finger-tap zoom switched by options. Listener
 * copies each callback's kind, element, long flag and map coordinates into test fields. press
 * sends the events and runs main-looper messages until a callback arrives.
 */
package com.renvinor.touch;

import static android.view.MotionEvent.*;
import static com.renvinor.testutil.TestMap.*;
import static org.junit.Assert.*;

import android.opengl.GLSurfaceView;

import com.renvinor.components.*;
import com.renvinor.geometry.*;
import com.renvinor.testutil.*;
import com.renvinor.ui.*;

import javax.microedition.khronos.opengles.GL10;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClickTest extends Touch {
	String kind;
	VectorElement element;
	boolean isLong, shown;
	float cx, cy;
	/**
	 * Last texture returned by the label's drawMarkerLabel, used to find its upload and its
	 * height.
	 */
	TextureInfo drawn;

	class Listener extends MapListener {
		/**
		 * Each callback overwrites the previous one; press resets kind to null first.
		 */
		void got(String k, VectorElement e, boolean l) {
			kind = k;
			element = e;
			isLong = l;
		}
		public void onMapClicked(float x, float y, boolean l) {
			cx = x;
			cy = y;
			got("map", null, l);
		}
		public void onVectorElementClicked(VectorElement e, boolean l) { got("element", e, l); }
		public void onLabelClicked(VectorElement e, boolean l) { got("label", e, l); }
		public void onMapMoved() {}
		public void onSurfaceChanged(GL10 gl, int w, int h) {}
		public void onDrawFrameBefore3D(GL10 gl, float dt) {}
		public void onDrawFrameAfter3D(GL10 gl, float dt) {}
	}

	/** A tap, or a press held until the click thread reports it; returns the listener's callback. */
	String press(float x, float y, boolean hold) throws Exception {
		// Cleared so the wait below only sees this press's callback.
		kind = null;
		send(ACTION_DOWN, x, y);
		if (!hold) {
			send(ACTION_UP, x, y);
		}
		// Each poll delivers queued main-thread messages, which is where the callbacks arrive, and
		// fails after 3 s.
		waitUntil(() -> { idleMain(); return kind != null; }, 3000);
		Thread.sleep(50); // a long click enters panning after its callback is posted
		send(ACTION_UP, x, y);
		return kind;
	}

	@Test
	public void tapsReachMapMarkerAndItsLabel() throws Exception {
		m.components.options.setMapListener(new Listener());
		Marker marker = startWithMarker(new DefaultLabel("Marker") {
			public TextureInfo drawMarkerLabel() { return drawn = super.drawMarkerLabel(); }
			public void onShow(GLSurfaceView v, float x, float y) { shown = true; }
		});
		// Holding on the marker at the screen centre must give a long element click.
		assertEquals("element", press(240, 400, true));
		assertTrue(element == marker && isLong);
		// Taken before the tap, so the reported cx and cy can be checked against it within 10
		// units.
		MapPos p = m.mapView.screenToWorld(100, 200, 0);
		assertEquals("map", press(100, 200, false));
		assertEquals(p.x, cx, 10);
		assertEquals(p.y, cy, 10);
		assertFalse(isLong || shown); // no label on the long press
		// 10 px off the centre still lies on the 32 px marker.
		assertEquals("element", press(250, 410, false));
		assertTrue(element == marker && !isLong);
		waitUntil(() -> shown, 2000);
		m.fakeGL.clear();
		m.frame();
		boolean labelDrawn = false;
		// The label texture was uploaded if some glTexImage2D call has the bitmap's width and
		// height as arguments 3 and 4.
		for (FakeGL.Call c : m.fakeGL.calls("glTexImage2D")) {
			labelDrawn |= c.args[3].equals(drawn.bitmap.getWidth()) && c.args[4].equals(drawn.bitmap.getHeight());
		}
		assertTrue(labelDrawn);
		// the label stands on the marker's top (400 - 32 px)
		assertEquals("label", press(240, 368 - drawn.height / 2, false));
		assertSame(marker, element);
	}

	@Test
	public void doubleAndTwoFingerTapsZoomOnlyWhenEnabled() throws Exception {
		m.mapView.startMapping();
		// Zoom starts at 3. Each pass expects +1 for a double tap and -1 for a two-finger tap when
		// on is 1, and no change when on is 0.
		m.mapView.setZoom(3);
		for (int on = 0; on < 2; on++) {
			m.components.options.setDoubleClickZoomIn(on == 1);
			m.components.options.setDualClickZoomOut(on == 1);
			for (int dual = 0; dual < 2; dual++) {
				float zoom = m.mapView.getZoom() + (dual == 0 ? on : -on);
				send(ACTION_DOWN, 200, 400);
				// On the dual pass, these events carry a second finger at (280, 400) instead of
				// the up and down of a double tap.
				send(dual == 0 ? ACTION_UP : 261, 200, 400, 280, 400);
				send(dual == 0 ? ACTION_DOWN : 262, 200, 400, 280, 400);
				send(ACTION_UP, 200, 400);
				Thread.sleep(100);
				// Frames are played so a zoom animation can advance. One more frame after 50 ms
				// checks that the zoom stays put.
				waitUntil(() -> { m.frame(); return m.mapView.getZoom() == zoom; }, 2000);
				Thread.sleep(50);
				m.frame();
				assertEquals(zoom, m.mapView.getZoom(), 0);
			}
		}
	}
}

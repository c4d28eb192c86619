/*
 * Runs the example under Robolectric: setup drives onCreate through onResume, and the test thread
 * then calls the renderer's surface and frame methods with FakeGL. It plays frames until all three
 * elements are visible and every visible tile has a texture. It then prints what came back, taps
 * the marker and an empty spot, tears the activity down and checks the recorded events.
 */
package com.renvinor.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import com.renvinor.components.MapPos;
import com.renvinor.geometry.VectorElement;
import com.renvinor.rasterlayers.RasterLayer.TileDrawData;
import com.renvinor.renderers.MapRenderer;
import com.renvinor.testutil.FakeGL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example as the hosts would: Robolectric launches the Activity, this runner plays the
 * GL thread with the GL stand-in, taps the marker and the empty map, and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {
	/**
	 * Set in run and used by playFrames, so run must assign it before the first frame.
	 */
	private MapRenderer renderer;
	private final FakeGL gl = new FakeGL();

	@Test
	public void run() throws Exception {
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		ExampleActivity activity = controller.get();
		renderer = activity.components.mapRenderers.getMapRenderer();
		// The surface size 480x800 becomes events[0], "surface 480x800".
		renderer.onSurfaceCreated(gl.gl(), null);
		renderer.onSurfaceChanged(gl.gl(), 480, 800);
		// Waits up to 3 s; a timeout just ends the wait, and the assertions below catch it.
		playFrames(3000, () -> activity.vectorLayer.getVisibleElements().size() == 3 && allTilesDrawn(activity));

		System.out.println("Tiles fetched (zoom/x/y): " + activity.baseLayer.fetched);
		System.out.println("Tiles drawn: " + activity.baseLayer.getVisibleTiles().size() + ", GL textures (tiles and styles): " + gl.liveTextures().size());
		for (VectorElement element : activity.vectorLayer.getVisibleElements()) {
			System.out.println("Visible element: " + element.getUserData());
		}

		// The marker's position converted to screen pixels, so the tap lands on it.
		MapPos markerPos = renderer.worldToScreen(activity.marker.getMapPos().x, activity.marker.getMapPos().y, 0);
		tap(activity, markerPos.x, markerPos.y);
		// A point near the bottom-left corner, away from the marker, expected to produce a plain
		// map click.
		tap(activity, 60, 700);
		for (String event : activity.events) {
			System.out.println("Listener: " + event);
		}
		controller.pause().stop().destroy();
		assertEquals(3, activity.vectorLayer.getVisibleElements().size());
		// Index 1 holds only if nothing but the surface message came before the marker tap.
		assertEquals("element clicked: marker", activity.events.get(1));
		assertTrue(activity.events.get(2).startsWith("map clicked at "));
	}

	private boolean allTilesDrawn(ExampleActivity activity) {
		for (TileDrawData tile : activity.baseLayer.getVisibleTiles()) {
			// getWithoutMod reads the cache without changing its recency order; a name of 0 means
			// the tile is not uploaded yet.
			if (activity.components.textureMemoryCache.getWithoutMod(tile.tileId) == 0) {
				return false;
			}
		}
		// An empty list counts as not drawn, so the wait continues until culling has produced
		// tiles.
		return !activity.baseLayer.getVisibleTiles().isEmpty();
	}

	private void tap(ExampleActivity activity, float x, float y) throws InterruptedException {
		long time = android.os.SystemClock.uptimeMillis();
		activity.mapView.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		// Down and up are 50 ms apart on the same time base, a short tap rather than a long press.
		activity.mapView.onTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
		// The count is taken after the touches, and the wait is for any new event beyond it.
		int events = activity.events.size();
		// The click is told from a double tap after 300 ms
		playFrames(2000, () -> activity.events.size() > events);
	}

	/** Draws frames and delivers the listener's messages until the condition holds. */
	private void playFrames(long timeoutMs, java.util.function.BooleanSupplier done) throws InterruptedException {
		// Do-while draws at least one frame even when the condition already holds.
		long end = System.currentTimeMillis() + timeoutMs;
		do {
			// Delivers messages posted to the main looper, such as listener calls, before drawing
			// the next frame.
			shadowOf(Looper.getMainLooper()).idle();
			renderer.onDrawFrame(gl.gl());
			Thread.sleep(20);
		} while (!done.getAsBoolean() && System.currentTimeMillis() < end);
	}
}

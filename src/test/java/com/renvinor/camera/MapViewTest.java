/*
 * Drives a MapView on a 480x800 test surface backed by the fake GL. Covers the order in which EGL
 * configs are tried, camera values clamped by constraints, animated camera deltas and what cuts
 * them short, and screen-to-world round trips. Also covers listener notifications, plus the cull
 * threads, task pools and persistent cache that startMapping and stopMapping start and end. Frames
 * are advanced by hand with map.frame(), and main-thread notifications only arrive when
 * TestMap.idleMain() runs the looper.
 */
package com.renvinor.camera;

import static org.junit.Assert.*;

import android.opengl.GLSurfaceView;
import android.os.Looper;

import com.renvinor.MapView;
import com.renvinor.cache.PersistentCache;
import com.renvinor.components.ImmutableMapPos;
import com.renvinor.components.MapPos;
import com.renvinor.components.Range;
import com.renvinor.geometry.Point;
import com.renvinor.geometry.VectorElement;
import com.renvinor.rasterlayers.RasterLayer;
import com.renvinor.renderers.RasterCullThread;
import com.renvinor.renderers.VectorCullThread;
import com.renvinor.style.PointStyle;
import com.renvinor.tasks.CancelableThreadPool;
import com.renvinor.testutil.FakeGL;
import com.renvinor.testutil.TestMap;
import com.renvinor.ui.MapListener;
import com.renvinor.vectorlayers.VectorLayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class MapViewTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private final TestMap map = new TestMap().surface(480, 800);
	private final MapView view = map.mapView;

	/**
	 * Counts listener callbacks across threads, which is why its fields are volatile; it records
	 * the thread that reported tasks starting.
	 */
	static class Listener extends MapListener {
		volatile int moved, started, finished;
		volatile Thread thread;
		@Override public void onMapMoved() { moved++; }
		@Override public void onMapClicked(float x, float y, boolean l) {}
		@Override public void onVectorElementClicked(VectorElement e, boolean l) {}
		@Override public void onLabelClicked(VectorElement e, boolean l) {}
		@Override public void onSurfaceChanged(GL10 gl, int w, int h) {}
		@Override public void onDrawFrameBefore3D(GL10 gl, float dt) {}
		@Override public void onDrawFrameAfter3D(GL10 gl, float dt) {}
		@Override public void onBackgroundTasksStarted() { started++; thread = Thread.currentThread(); }
		@Override public void onBackgroundTasksFinished() { finished++; }
	}

	/**
	 * Reads the value after a key in an EGL key/value attribute list, or 0 if the key is missing;
	 * stopping one short of the end keeps a trailing key from reading past the array.
	 */
	private static int attr(int[] list, int key) {
		for (int i = 0; i < list.length - 1; i += 2) if (list[i] == key) return list[i + 1];
		return 0;
	}

	@Test
	public void configChooserTakesFirstOfferedConfigInPreferenceOrder() throws Exception {
		// The chooser is held in a private field of GLSurfaceView, so it is read by reflection.
		Field f = GLSurfaceView.class.getDeclaredField("mEGLConfigChooser");
		f.setAccessible(true);
		GLSurfaceView.EGLConfigChooser chooser = (GLSurfaceView.EGLConfigChooser) f.get(view);
		List<int[]> asked = new ArrayList<>();
		// Only depth 16 is accepted here, so the chooser must try each attribute list in turn and
		// stop at the first match, recording red/depth/samples for each attempt.
		assertNotNull(chooser.chooseConfig(FakeGL.eglMatching(a -> attr(a, EGL10.EGL_DEPTH_SIZE) == 16, asked), null));
		StringBuilder order = new StringBuilder();
		for (int[] a : asked) order.append(attr(a, EGL10.EGL_RED_SIZE)).append('/').append(attr(a, EGL10.EGL_DEPTH_SIZE)).append('/').append(attr(a, EGL10.EGL_SAMPLES)).append(' ');
		assertEquals("8/24/4 8/24/0 5/24/0 8/16/0 ", order.toString());
		asked.clear();
		// Requiring red 5 as well as depth 16 skips all four earlier lists, so a fifth attempt is
		// needed.
		assertNotNull(chooser.chooseConfig(FakeGL.eglMatching(a -> attr(a, EGL10.EGL_RED_SIZE) == 5 && attr(a, EGL10.EGL_DEPTH_SIZE) == 16, asked), null));
		assertEquals(5, asked.size());
		try {
			// When no config matches, the chooser throws rather than returning null.
			chooser.chooseConfig(FakeGL.eglMatching(a -> false, new ArrayList<>()), null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void cameraValuesReadBackWithinConstraints() {
		view.setFocusPoint(1000000f, -2000000f);
		MapPos focus = view.getFocusPoint();
		assertEquals(1000000, focus.x, 10);
		assertEquals(-2000000, focus.y, 10);
		// Zoom values outside the range 2 to 10 clamp to its ends.
		map.components.constraints.setZoomRange(new Range(2, 10));
		view.setZoom(7.5f);
		assertEquals(7.5f, view.getZoom(), 1e-4);
		view.setZoom(15);
		assertEquals(10, view.getZoom(), 1e-4);
		view.setZoom(0);
		assertEquals(2, view.getZoom(), 1e-4);
		// The range is set in radians but read back in degrees.
		map.components.constraints.setTiltRangeRad(new Range((float) Math.toRadians(40), (float) Math.toRadians(80)));
		view.setTilt(60);
		assertEquals(60, view.getTilt(), 1e-3);
		view.setTilt(90);
		assertEquals(80, view.getTilt(), 1e-3);
		view.setTilt(10);
		assertEquals(40, view.getTilt(), 1e-3);
		view.setRotation(30);
		assertEquals(30, view.getRotation(), 1e-4);
		// Once rotation is disabled, both setRotation and rotate are ignored; stopMapping settles
		// any pending animation, so the reading of 30 shows the change was dropped and not just
		// delayed.
		map.components.constraints.setRotatable(false);
		view.setRotation(60);
		view.rotate(20);
		view.stopMapping();
		assertEquals(30, view.getRotation(), 1e-4);
	}

	/**
	 * Renders frames until the condition holds, failing after 3000 ms.
	 */
	private void playUntil(java.util.function.BooleanSupplier reached) throws InterruptedException {
		TestMap.waitUntil(() -> { map.frame(); return reached.getAsBoolean(); }, 3000);
	}

	@Test
	public void deltasAnimateAndLaterCallsReplaceOrFlush() throws InterruptedException {
		view.setZoom(5);
		view.zoomIn();
		// zoomIn animates over several frames, so a midway zoom is above 5.2 but still below 6.
		playUntil(() -> view.getZoom() > 5.2f);
		float z = view.getZoom();
		assertTrue(z < 6);
		// zoomOut replaces the running zoom-in and counts from the zoom reached so far, so it ends
		// at z - 1, not at 5.
		view.zoomOut();
		playUntil(() -> Math.abs(view.getZoom() - (z - 1)) < 1e-3);
		view.rotate(40);
		view.tilt(-30);
		// Rotation and tilt run together; tilt starts at 90, so -30 ends at 60.
		playUntil(() -> Math.abs(view.getRotation() - 40) < 1e-3 && Math.abs(view.getTilt() - 60) < 1e-3);
		view.zoomIn();
		// setZoom replaces the pending zoom-in, tilt(-20) animates from 60, and stopMapping jumps
		// both to their end values.
		view.setZoom(3);
		view.tilt(-20);
		view.stopMapping();
		assertEquals(3, view.getZoom(), 1e-4);
		assertEquals(40, view.getTilt(), 1e-3);
	}

	@Test
	public void worldToScreenAndBackGivesThePoint() {
		view.setFocusPoint(1000000f, 2000000f);
		view.setZoom(5);
		// East of and north of the focus means right of centre and higher up the screen, where y
		// is smaller.
		MapPos s = view.worldToScreen(1300000f, 2200000f, 0);
		assertTrue(s.x > 240 && s.y < 400);
		for (int pass = 0; pass < 2; pass++) {
			MapPos c = view.worldToScreen(1000000f, 2000000f, 0);
			// The focus point always maps to the centre of the 480x800 surface.
			assertEquals(240, c.x, 0.5);
			assertEquals(400, c.y, 0.5);
			s = view.worldToScreen(1300000f, 2200000f, 0);
			MapPos w = view.screenToWorld(s.x, s.y, 0);
			assertEquals(1300000, w.x, 50);
			assertEquals(2200000, w.y, 50);
			// The second pass repeats the checks with the camera tilted and rotated.
			view.setTilt(45);
			view.setRotation(30);
		}
	}

	@Test
	public void cameraChangeTellsListenerMapMoved() {
		Listener listener = new Listener();
		map.components.options.setMapListener(listener);
		view.setFocusPoint(5000f, 5000f);
		// The listener is notified through the main looper, so nothing arrives before that looper
		// runs.
		assertEquals(0, listener.moved);
		TestMap.idleMain();
		assertTrue(listener.moved > 0);
	}

	/**
	 * Collects the live raster and vector cull threads, so that the threads started by
	 * startMapping can be told apart from earlier ones.
	 */
	private static Set<Thread> cullThreads() {
		Set<Thread> threads = new HashSet<>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.isAlive() && (t instanceof RasterCullThread || t instanceof VectorCullThread)) threads.add(t);
		}
		return threads;
	}

	private static void await(CountDownLatch latch) {
		try {
			latch.await();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void startMappingCullsAndStopMappingEndsThreadsTasksAndCache() throws Exception {
		map.components.options.setPersistentCachePath(tmp.getRoot() + "/tiles.db");
		// one root tile, one fetch: no later cull pass (whose cancelAll would drop the held tasks)
		map.components.options.setSeamlessHorizontalPan(false);
		VectorLayer<Point> layer = new VectorLayer<>(map.projection);
		map.components.layers.addLayer(layer);
		layer.add(new Point(new ImmutableMapPos(0, 0), null, PointStyle.builder().build(), null));
		Set<Thread> before = cullThreads();
		view.startMapping();
		Set<Thread> ours = cullThreads();
		ours.removeAll(before);
		// startMapping starts two new cull threads.
		assertEquals(2, ours.size());
		// the base tile fetched (loads), decoded and uploaded; the point culled visible
		TestMap.waitUntil(() -> {
			map.frame();
			List<RasterLayer.TileDrawData> tiles = map.baseLayer.getVisibleTiles();
			return !tiles.isEmpty() && map.components.textureMemoryCache.getWithoutMod(tiles.get(0).tileId) != 0 && layer.getVisibleElements().size() == 1;
		}, 10000);
		assertFalse(map.baseLayer.loads.isEmpty());

		CancelableThreadPool pool = map.components.rasterTaskPool;
		// Four tasks at maximum priority occupy the raster pool's workers, and the latch confirms
		// all four are running.
		CountDownLatch held = new CountDownLatch(4), release = new CountDownLatch(1);
		for (int i = 0; i < 4; i++) pool.execute(() -> { held.countDown(); await(release); }, Integer.MAX_VALUE);
		assertTrue(held.await(5, TimeUnit.SECONDS));
		boolean[] ran = { false };
		// This task can only queue behind the busy workers.
		pool.execute(() -> ran[0] = true, Integer.MAX_VALUE);
		view.stopMapping();
		Field db = PersistentCache.class.getDeclaredField("db");
		db.setAccessible(true);
		// stopMapping closes the persistent cache, leaving its database field null, and ends both
		// cull threads.
		assertNull(db.get(map.components.persistentCache));
		for (Thread t : ours) assertFalse(t.isAlive());
		release.countDown();
		// all four workers busy at once: the higher-priority task would have run before
		CountDownLatch all = new CountDownLatch(4);
		// Each task waits until all four have counted down, so this only finishes if four workers
		// run at once.
		for (int i = 0; i < 4; i++) pool.execute(() -> { all.countDown(); await(all); }, 0);
		assertTrue(all.await(5, TimeUnit.SECONDS));
		assertFalse(ran[0]);
	}

	/**
	 * Each round keeps one pool busy while the other two run one task each. Onset of activity
	 * gives exactly one started call, and finished waits until every pool is idle; both arrive on
	 * the main looper thread.
	 */
	@Test
	public void poolWorkGivesOneStartedAndOneFinishedOnListenerThread() throws Exception {
		Listener listener = new Listener();
		map.components.options.setMapListener(listener);
		CancelableThreadPool[] pools = { map.components.rasterTaskPool, map.components.vectorTaskPool, map.components.rendererTaskPool };
		for (int i = 0; i < 3; i++) {
			// pool i stays busy while the other two run a task each
			CountDownLatch release = new CountDownLatch(1), done = new CountDownLatch(2);
			pools[i].execute(() -> await(release), 0);
			pools[(i + 1) % 3].execute(done::countDown, 0);
			pools[(i + 2) % 3].execute(done::countDown, 0);
			assertTrue(done.await(5, TimeUnit.SECONDS));
			Thread.sleep(50); // the two pools go idle
			// Until the main looper runs, started still has the previous round's count.
			assertEquals(i, listener.started);
			TestMap.idleMain();
			assertEquals(i + 1, listener.started);
			// The busy pool keeps finished from being reported in this round.
			assertEquals(i, listener.finished);
			assertSame(Looper.getMainLooper().getThread(), listener.thread);
			release.countDown();
			final int n = i + 1;
			// Releasing the last busy task lets finished reach this round's count once the looper
			// runs.
			TestMap.waitUntil(() -> { TestMap.idleMain(); return listener.finished == n; }, 5000);
			assertEquals(n, listener.started);
		}
	}
}

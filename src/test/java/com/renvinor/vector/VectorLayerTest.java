/*
 * Tests how VectorLayer picks the elements in view once the map is running, on a Robolectric
 * 480x800 test surface. The helpers scale internal units to Mercator metres and register each
 * layer with the map components before startMapping. Culling runs in the background on the vector
 * task pool, so each test polls with waitUntil before it checks getVisibleElements. Separate tests
 * cover camera moves, hidden layers, tilt, cancelling a queued cull, and the GL calls that FakeGL
 * records for one frame.
 */
package com.renvinor.vector;

import static com.renvinor.testutil.TestMap.waitUntil;
import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.renvinor.components.ImmutableMapPos;
import com.renvinor.geometry.Line;
import com.renvinor.geometry.Marker;
import com.renvinor.geometry.Point;
import com.renvinor.geometry.VectorElement;
import com.renvinor.style.LineStyle;
import com.renvinor.style.MarkerStyle;
import com.renvinor.style.PointStyle;
import com.renvinor.testutil.FakeGL;
import com.renvinor.testutil.TestMap;
import com.renvinor.vectorlayers.VectorLayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class VectorLayerTest {
	// Mercator metres per internal unit
	static final float K = 20037508.34f / 500000;
	/**
	 * Each test method gets its own instance under JUnit, so it also gets a fresh map and surface.
	 */
	final TestMap t = new TestMap().surface(480, 800);

	@After
	public void stop() {
		// Each test calls startMapping, and this stops that map after the test.
		t.mapView.stopMapping();
	}

	static ImmutableMapPos pos(float x, float y) {
		// Turns internal units into metres (K is about 40.075), so pos(300000, 0) has x of about
		// 12,022,500.
		return new ImmutableMapPos(x * K, y * K);
	}

	static Point pt(float x, float y) {
		return new Point(pos(x, y), null, PointStyle.builder().build(), null);
	}

	@SafeVarargs
	final <T extends VectorElement> VectorLayer<T> layer(T... elements) {
		VectorLayer<T> layer = new VectorLayer<T>(t.projection);
		for (T e : elements) {
			layer.add(e);
		}
		// Layers are added before startMapping, so the first cull already sees them.
		t.components.layers.addLayer(layer);
		return layer;
	}

	@Test
	public void cullsElementsInViewFollowingCameraButNotHiddenLayers() throws Exception {
		t.mapView.setZoom(4); // view spans about +-58600 x +-97700 internal units
		// in lies inside the zoom-4 view around the origin, while out at y=300000 is far past the
		// half-height of 97700.
		Point in = pt(10000, 10000), out = pt(0, 300000);
		VectorLayer<Point> hidden = layer(pt(0, 0));
		VectorLayer<Point> layer = layer(in, out);
		t.mapView.startMapping();
		// Waits for the first cull of both layers, in which hidden's origin point is still in
		// view.
		waitUntil(() -> layer.getVisibleElements().equals(List.of(in)) && hidden.getVisibleElements().size() == 1, 5000);
		List<Point> kept = hidden.getVisibleElements();
		hidden.setVisible(false);
		// The focus is given in metres, hence the factor K, and it lands on out.
		t.mapView.setFocusPoint(0, 300000 * K);
		waitUntil(() -> layer.getVisibleElements().equals(List.of(out)), 5000);
		// the hidden layer would have been culled first on the single vector worker
		assertSame(kept, hidden.getVisibleElements());
		hidden.setVisible(true);
		// Once the layer is shown again it is recalculated at the new focus, where its origin
		// point is out of view.
		waitUntil(() -> hidden.getVisibleElements().isEmpty(), 5000);
		// This point is 10000 units from the new focus, so it lies in view; the expected list puts
		// it after out, the order of the add calls.
		Point added = pt(1000, 290000);
		layer.add(added);
		waitUntil(() -> layer.getVisibleElements().equals(List.of(out, added)), 5000);
	}

	@Test
	public void tiltWidensGroundEnvelopeTowardHorizon() throws Exception {
		t.mapView.setZoom(4);
		VectorLayer<Point> layer = layer(pt(0, 300000));
		// The list is captured before start so the wait can spot the first cull by identity,
		// because its result is empty just as the initial one is.
		List<Point> initial = layer.getVisibleElements();
		t.mapView.startMapping();
		waitUntil(() -> layer.getVisibleElements() != initial, 5000);
		assertTrue(layer.getVisibleElements().isEmpty());
		// Without tilt the point at y=300000 is culled, and the 30-degree tilt must widen the
		// ground area enough to take it in.
		t.mapView.setTilt(30);
		waitUntil(() -> layer.getVisibleElements().size() == 1, 5000);
	}

	@Test
	public void newerCullCancelsQueuedOne() throws Exception {
		AtomicInteger requests = new AtomicInteger(), runs = new AtomicInteger();
		VectorLayer<Point> layer = new VectorLayer<Point>(t.projection) {
			@Override
			public void calculateVisibleElements(CullState cullState) {
				super.calculateVisibleElements(cullState);
				requests.incrementAndGet();
			}
		};
		// runs counts setActiveStyle calls on the single element, and the test takes each call as
		// one cull that really ran.
		layer.add(new Point(pos(0, 0), null, PointStyle.builder().build(), null) {
			@Override
			public void setActiveStyle(float zoom) {
				runs.incrementAndGet();
				super.setActiveStyle(zoom);
			}
		});
		t.components.layers.addLayer(layer);
		t.mapView.startMapping();
		waitUntil(() -> runs.get() == 1, 5000);
		CountDownLatch release = new CountDownLatch(1), done = new CountDownLatch(1);
		// Blocks the vector worker until release, so the two culls that follow stay queued.
		t.components.vectorTaskPool.execute(() -> {
			try {
				release.await();
			} catch (InterruptedException e) {
			}
		}, 0);
		t.mapView.setFocusPoint(10, 10);
		waitUntil(() -> requests.get() == 2, 5000);
		t.mapView.setFocusPoint(20, 20);
		waitUntil(() -> requests.get() == 3, 5000);
		release.countDown();
		// Queued after the culls; done bounds the wait for the worker to drain.
		t.components.vectorTaskPool.execute(done::countDown, 0);
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// The value is 2, not 3: the first cull plus the newer queued one, so the cull for (10,10)
		// never ran.
		assertEquals(2, runs.get());
	}

	@Test
	public void frameDrawsVisibleElementsWithStyleTextures() throws Exception {
		// Every bitmap has its own size, so the recorded calls can tell their textures apart by
		// width and height.
		Bitmap pb = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		Bitmap lb = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
		Bitmap mb = Bitmap.createBitmap(64, 16, Bitmap.Config.ARGB_8888);
		VectorLayer<VectorElement> layer = layer(
				new Point(pos(0, 0), null, PointStyle.builder().setBitmap(pb).build(), null),
				new Line(List.of(pos(0, 0), pos(1000, 0), pos(1000, 1000)), null, LineStyle.builder().setBitmap(lb).build(), null),
				new Marker(pos(0, 0), null, MarkerStyle.builder().setBitmap(mb).build(), null));
		t.mapView.startMapping();
		waitUntil(() -> layer.getVisibleElements().size() == 3, 5000);
		t.frame();
		Map<String, Object> names = new HashMap<>();
		Map<Object, Integer> draws = new HashMap<>();
		Object bound = null;
		// Follows the last bound texture name, maps each level-0 glTexImage2D size (args[3] x
		// args[4]) to it, and counts each glDrawArrays against it.
		for (FakeGL.Call c : t.fakeGL.calls()) {
			if (c.name.equals("glBindTexture")) {
				bound = c.args[1];
			} else if (c.name.equals("glTexImage2D") && c.args[1].equals(0)) {
				names.put(c.args[3] + "x" + c.args[4], bound);
			} else if (c.name.equals("glDrawArrays")) {
				draws.merge(bound, 1, Integer::sum);
			}
		}
		assertEquals(Integer.valueOf(1), draws.get(names.get("32x32")));
		assertEquals(Integer.valueOf(2), draws.get(names.get("8x4")));
		assertEquals(Integer.valueOf(1), draws.get(names.get("64x16")));
	}
}

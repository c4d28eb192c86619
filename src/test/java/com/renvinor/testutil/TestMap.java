package com.renvinor.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import com.renvinor.MapView;
import com.renvinor.components.Bounds;
import com.renvinor.components.Components;
import com.renvinor.projections.Projection;
import com.renvinor.rasterlayers.RasterLayer;
import com.renvinor.renderers.MapRenderer;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * A map as an app builds it (MapView, Components, a Mercator base layer drawing its tiles), with
 * the GL stand-in playing the GL thread.
 */
public class TestMap {
	public static final Bounds MERCATOR_BOUNDS = new Bounds(-20037508.34f, 20037508.34f, 20037508.34f, -20037508.34f);

	/** Raster layer whose tiles are drawn with Canvas and compressed to PNG; records each load as "zoom/x/y". */
	public static class TileLayer extends RasterLayer {
		public final List<String> loads = new CopyOnWriteArrayList<String>();

		public TileLayer(Projection projection) {
			super(projection);
		}

		@Override
		public byte[] loadTile(int zoom, int x, int y) {
			loads.add(zoom + "/" + x + "/" + y);
			Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
			new Canvas(bitmap).drawColor(Color.rgb(zoom * 10, x % 256, y % 256));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			return out.toByteArray();
		}
	}

	public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	public final MapView mapView = new MapView(activity);
	public final Components components = new Components();
	public final Projection projection = new Projection("EPSG:3857", MERCATOR_BOUNDS);
	public final TileLayer baseLayer = new TileLayer(projection);
	public final MapRenderer renderer;
	public final FakeGL fakeGL = new FakeGL();

	public TestMap() {
		mapView.setComponents(components);
		components.layers.setBaseLayer(baseLayer);
		renderer = components.mapRenderers.getMapRenderer();
	}

	/** The GL thread's surface calls: a new surface of the given size. */
	public TestMap surface(int width, int height) {
		renderer.onSurfaceCreated(fakeGL.gl(), null);
		renderer.onSurfaceChanged(fakeGL.gl(), width, height);
		return this;
	}

	public void frame() {
		renderer.onDrawFrame(fakeGL.gl());
	}

	/** Delivers the listener's messages posted to the main thread. */
	public static void idleMain() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for a condition that background threads make true. */
	public static void waitUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in " + timeoutMs + " ms");
			}
			Thread.sleep(10);
		}
	}
}

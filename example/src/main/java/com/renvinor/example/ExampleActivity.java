/*
 * Builds a map screen in onCreate: shared components, a map view, a base layer of tiles drawn on
 * the fly, and a vector layer holding a point, a line and a labelled marker. A listener appends
 * surface changes and clicks to events, and onResume and onPause start and stop mapping. The
 * public fields let a test harness read this state from outside.
 */
package com.renvinor.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;

import com.renvinor.MapView;
import com.renvinor.components.Bounds;
import com.renvinor.components.Components;
import com.renvinor.components.ImmutableMapPos;
import com.renvinor.geometry.Line;
import com.renvinor.geometry.Marker;
import com.renvinor.geometry.Point;
import com.renvinor.geometry.VectorElement;
import com.renvinor.projections.Projection;
import com.renvinor.rasterlayers.RasterLayer;
import com.renvinor.style.LineStyle;
import com.renvinor.style.MarkerStyle;
import com.renvinor.style.PointStyle;
import com.renvinor.ui.DefaultLabel;
import com.renvinor.ui.MapListener;
import com.renvinor.vectorlayers.VectorLayer;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * Example app screen: a map of drawn tiles with a point, a line and a marker.
 */
public class ExampleActivity extends Activity {
	/**
	 * Edges are left, top, right, bottom in EPSG:3857 metres, so each axis spans 40075016.68 and
	 * the centre is 0. Projection then scales by 1e6/40075016.68, so x 2776000 becomes about 69270
	 * internal units.
	 */
	public static final Bounds MERCATOR_BOUNDS = new Bounds(-20037508.34f, 20037508.34f, 20037508.34f, -20037508.34f);

	/** Tiles drawn on the fly: a coloured square with its zoom/x/y written on it. */
	public static class DrawnTileLayer extends RasterLayer {
		/**
		 * Copy-on-write, so a reader can iterate the list while loadTile appends to it.
		 */
		public final List<String> fetched = new CopyOnWriteArrayList<String>();

		public DrawnTileLayer(Projection projection) {
			super(projection);
		}

		@Override
		public byte[] loadTile(int zoom, int x, int y) {
			// The key is recorded before drawing, so a tile is listed even if the drawing or
			// compressing below fails.
			fetched.add(zoom + "/" + x + "/" + y);
			Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// Neighbouring tiles alternate colours: x+y even gives green, odd gives blue (1/2/3 is
			// odd, so blue).
			canvas.drawColor((x + y) % 2 == 0 ? Color.rgb(200, 220, 180) : Color.rgb(180, 200, 220));
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setTextSize(24);
			// A baseline at y 128 puts the text in the vertical middle of the 256-pixel tile.
			canvas.drawText(zoom + "/" + x + "/" + y, 20, 128, paint);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			return out.toByteArray();
		}
	}

	/**
	 * The listener appends here in callback order; the runner reads entries by index, with the
	 * surface message first.
	 */
	public final List<String> events = new CopyOnWriteArrayList<String>();
	public MapView mapView;
	public Components components;
	public DrawnTileLayer baseLayer;
	public VectorLayer<VectorElement> vectorLayer;
	public Marker marker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Components must exist before setComponents and before any layer is added, because adding
		// a layer reaches components.mapRenderers.
		components = new Components();
		mapView = new MapView(this);
		mapView.setComponents(components);
		Projection projection = new Projection("EPSG:3857", MERCATOR_BOUNDS);
		baseLayer = new DrawnTileLayer(projection);
		components.layers.setBaseLayer(baseLayer);

		vectorLayer = new VectorLayer<VectorElement>(projection);
		components.layers.addLayer(vectorLayer);
		// One position serves as both the marker's place and the initial focus point.
		ImmutableMapPos helsinki = new ImmutableMapPos(2776000, 8437000);
		vectorLayer.add(new Point(new ImmutableMapPos(2700000, 8400000), null, PointStyle.builder().setColor(Color.RED).build(), "point"));
		vectorLayer.add(new Line(Arrays.asList(new ImmutableMapPos(2600000, 8300000), new ImmutableMapPos(2750000, 8350000), new ImmutableMapPos(2900000, 8300000)), null,
				LineStyle.builder().setColor(Color.BLUE).build(), "line"));
		// A solid 32 by 32 red square serves as the marker bitmap.
		Bitmap pin = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		pin.eraseColor(Color.rgb(220, 40, 40));
		marker = new Marker(helsinki, new DefaultLabel("Helsinki", "capital"), MarkerStyle.builder().setBitmap(pin).build(), "marker");
		vectorLayer.add(marker);

		// Only clicks and surface changes are recorded; map moves and the per-frame callbacks do
		// nothing.
		components.options.setMapListener(new MapListener() {
			public void onMapMoved() {
			}
			public void onMapClicked(float x, float y, boolean longClick) {
				events.add("map clicked at " + Math.round(x) + ", " + Math.round(y));
			}
			public void onVectorElementClicked(VectorElement element, boolean longClick) {
				// The user data strings given above ("point", "line", "marker") identify which
				// element was hit.
				events.add("element clicked: " + element.getUserData());
			}
			public void onLabelClicked(VectorElement element, boolean longClick) {
				events.add("label clicked: " + element.getUserData());
			}
			public void onSurfaceChanged(GL10 gl, int width, int height) {
				events.add("surface " + width + "x" + height);
			}
			public void onDrawFrameBefore3D(GL10 gl, float dt) {
			}
			public void onDrawFrameAfter3D(GL10 gl, float dt) {
			}
		});
		// Focus and zoom are set before the view is shown.
		mapView.setFocusPoint(helsinki);
		mapView.setZoom(7);
		setContentView(mapView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
		// Mapping starts after the view resumes, and onPause stops it in the reverse order before
		// the view pauses.
		mapView.startMapping();
	}

	@Override
	protected void onPause() {
		mapView.stopMapping();
		mapView.onPause();
		super.onPause();
	}
}

package com.renvinor.touch;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.MotionEvent.*;

import com.renvinor.components.ImmutableMapPos;
import com.renvinor.geometry.Marker;
import com.renvinor.style.MarkerStyle;
import com.renvinor.testutil.TestMap;
import com.renvinor.ui.Label;
import com.renvinor.vectorlayers.VectorLayer;

import org.junit.After;

/** A 480x800 map receiving touch events. */
public abstract class Touch {
	static long time = 1000;
	TestMap m = new TestMap().surface(480, 800);

	@After
	public void stop() {
		m.mapView.stopMapping();
	}

	/** Sends an event to the map view with one pointer per x, y pair, 20 ms after the last. */
	boolean send(int action, float... xy) {
		int n = xy.length / 2;
		PointerProperties[] pp = new PointerProperties[n];
		PointerCoords[] pc = new PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new PointerProperties();
			pp[i].id = i;
			pc[i] = new PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
		}
		time += 20;
		return m.mapView.onTouchEvent(MotionEvent.obtain(0, time, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** Starts the map with a 32 px marker at the focus (screen 240, 400), once it is culled visible. */
	Marker startWithMarker(Label label) throws Exception {
		VectorLayer<Marker> layer = new VectorLayer<>(m.projection);
		m.components.layers.addLayer(layer);
		Marker marker = new Marker(new ImmutableMapPos(0, 0), label,
				MarkerStyle.builder().setBitmap(Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888)).build(), null);
		layer.add(marker);
		m.mapView.startMapping();
		TestMap.waitUntil(() -> !layer.getVisibleElements().isEmpty(), 3000);
		return marker;
	}
}

/*
 * Tests the two label kinds. DefaultLabel must size its texture from its text bounds and draw a
 * frame and pointer. ViewLabel must copy a laid-out View into its texture after its update task
 * runs, and pass touches that land on the label to that view with view-local coordinates.
 */
package com.renvinor.touch;

import static android.view.MotionEvent.ACTION_DOWN;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.*;
import android.os.*;
import android.view.*;

import com.renvinor.components.TextureInfo;
import com.renvinor.geometry.Marker;
import com.renvinor.ui.*;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LabelTest extends Touch {
	TextureInfo drawn;

	/**
	 * Text bounds for a typeface style and size, used to build the expected label sizes.
	 */
	static Rect bounds(String text, int style, int size) {
		Paint paint = new Paint();
		paint.setTypeface(Typeface.create("Arial", style));
		paint.setTextSize(size);
		Rect r = new Rect();
		paint.getTextBounds(text, 0, text.length(), r);
		return r;
	}

	/** The label's update task posts itself again, so the main looper is stepped, not idled. */
	static void step() {
		for (int i = 0; i < 4; i++) {
			// runOneTask runs a single queued task, so the self-reposting update cannot loop
			// forever.
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	@Test
	public void defaultLabelFitsItsTexts() {
		Rect t = bounds("Title", Typeface.BOLD, 19), d = bounds("A longer description", Typeface.NORMAL, 16);
		TextureInfo title = new DefaultLabel("Title").drawMarkerLabel();
		TextureInfo both = new DefaultLabel("Title", "A longer description").drawMarkerLabel();
		// 12 px padding around the texts, 6 px between them, 13 px for the pointer below the frame
		assertEquals(t.width() + 24, title.width, 0);
		assertEquals(t.height() + 24 + 13, title.height, 0);
		// The description is the wider text, so it sets the width. Its height adds both texts, 24
		// px of padding and 6 px between them.
		assertEquals(d.width() + 24, both.width, 0);
		assertEquals(t.height() + d.height() + 30 + 13, both.height, 0);
		Bitmap b = title.bitmap;
		// Rounds up to a power of two: a width of 90 gives highestOneBit(89)·2 = 128, and exactly
		// 64 gives 32·2 = 64.
		assertEquals(Integer.highestOneBit((int) title.width - 1) * 2, b.getWidth());
		assertEquals(title.width / b.getWidth(), title.texCoords[2], 1e-6f);
		// At the vertical middle, x=1 is the black border and x=4 the white fill. Four pixels
		// above the bottom only the pointer at the centre is painted, so x=1 stays transparent.
		int mid = (int) title.height / 2, tip = (int) title.height - 4;
		assertEquals(Color.BLACK, b.getPixel(1, mid));
		assertEquals(Color.WHITE, b.getPixel(4, mid));
		assertNotEquals(0, b.getPixel((int) title.width / 2, tip));
		assertEquals(0, b.getPixel(1, tip));
	}

	@Test
	public void viewLabelCopiesItsViewAndTakesTouchesOnIt() throws Exception {
			m.mapView.layout(0, 0, 480, 800);
		View view = new View(m.activity);
		view.setBackgroundColor(Color.RED);
		view.layout(0, 0, 100, 60);
		List<MotionEvent> touches = new ArrayList<>();
		// obtain makes a copy of each event, so the recorded coordinates outlive the dispatch.
		view.setOnTouchListener((v, e) -> touches.add(MotionEvent.obtain(e)));
		Marker marker = startWithMarker(new ViewLabel(null, view, new Handler(Looper.getMainLooper())) {
			public TextureInfo drawMarkerLabel() { return drawn = super.drawMarkerLabel(); }
		});
		m.mapView.selectVectorElement(marker);
		// The first texture, drawn on selection, does not yet contain the view.
		assertNotEquals(Color.RED, drawn.bitmap.getPixel(62, 42));
		// Running the update task marks the label dirty; the next frame redraws it with the view
		// copied in.
		step();
		assertTrue(marker.getLabel().isDirty());
		m.frame();
		// The view's centre (50, 30) plus 12 px of padding gives pixel (62, 42).
		assertEquals(Color.RED, drawn.bitmap.getPixel(62, 42)); // view centre: 12 px padding
		// the label is 124 px wide and 103 high, its bottom 32 px above the marker
		assertTrue(send(ACTION_DOWN, 240, 400 - 32 - 103 + 42));
		step();
		assertEquals(1, touches.size());
		assertEquals(50, touches.get(0).getX(), 0.5f);
		// A touch outside the label is not forwarded, so touches stays at one.
		send(ACTION_DOWN, 20, 700);
		step();
		assertEquals(1, touches.size());
	}
}

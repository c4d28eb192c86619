/*
 * Renders frames through TestMap's fake GL and reads the recorded calls back to check several
 * things: the clear colour, the far plane in the loaded projection, which background layers draw
 * in each draw mode, when listener callbacks run within a frame, and how textures are handled
 * after a new surface or a replaced bitmap.
 */
package com.renvinor.frame;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.renvinor.components.Options;
import com.renvinor.geometry.VectorElement;
import com.renvinor.testutil.FakeGL;
import com.renvinor.testutil.TestMap;
import com.renvinor.ui.MapListener;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameTest {
	private final TestMap map = new TestMap();
	private final Options options = map.components.options;

	/**
	 * Power-of-two sizes that differ for each background, so an upload can be traced to its bitmap
	 * by size alone.
	 */
	private static Bitmap bitmap(int w, int h) {
		return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	}

	/** Name of the texture whose level 0 was uploaded at w x h in the recorded calls, 0 if none. */
	private int uploaded(int w, int h) {
		// Tracks the last texture bound, so a level-0 upload of w x h is credited to the name
		// bound at that moment; the last such upload wins.
		int bound = 0, name = 0;
		for (FakeGL.Call c : map.fakeGL.calls()) {
			if (c.name.equals("glBindTexture")) {
				bound = (Integer) c.args[1];
			} else if (c.name.equals("glTexImage2D") && (Integer) c.args[1] == 0 && (Integer) c.args[3] == w && (Integer) c.args[4] == h) {
				name = bound;
			}
		}
		return name;
	}

	/** Whether a quad was drawn with the texture bound. */
	private boolean drawn(int name) {
		// Only draws made while this name was the last bound texture count.
		int bound = 0;
		for (FakeGL.Call c : map.fakeGL.calls()) {
			if (c.name.equals("glBindTexture")) {
				bound = (Integer) c.args[1];
			} else if (c.name.equals("glDrawArrays") && bound == name) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes the first matrix loaded right after switching to the projection mode.
	 */
	private float loadedFar() {
		List<FakeGL.Call> calls = map.fakeGL.calls();
		for (int i = 1; i < calls.size(); i++) {
			if (calls.get(i).name.equals("glLoadMatrixf") && calls.get(i - 1).args[0].equals(GL10.GL_PROJECTION)) {
				float[] m = (float[]) calls.get(i).args[0];
				// For a frustum, m[10] + 1 = -2n / (f - n) and m[14] = -2fn / (f - n), so their
				// quotient is the far distance f.
				return m[14] / (m[10] + 1);
			}
		}
		throw new AssertionError("no projection loaded");
	}

	@Test
	public void clearColorAndDrawDistance() {
		options.setClearColor(0xff336699);
		map.surface(480, 800).frame();
		Object[] clear = map.fakeGL.calls("glClearColor").get(0).args;
		// 0xff336699 splits into red 0x33, green 0x66 and blue 0x99 over 255, with alpha 1.
		assertArrayEquals(new Object[] { 0x33 / 255f, 0x66 / 255f, 0x99 / 255f, 1f }, clear);
		float z = map.renderer.getCameraPos().z;
		// The far plane is the camera height times one plus the draw distance.
		assertEquals(z * (1 + Options.DEFAULT_DRAW_DISTANCE), loadedFar(), z * 1e-3);

		// Changed while the map shows: the next frame clips at the new far plane
		options.setDrawDistance(20);
		map.fakeGL.clear();
		map.frame();
		// Draw distance 20 gives a far plane at z * 21.
		assertEquals(z * 21, loadedFar(), z * 1e-3);
		float[] m = map.renderer.getProjectionMatrix();
		assertEquals(z * 21, m[14] / (m[10] + 1), z * 1e-3);
	}

	@Test
	public void backgroundDrawModes() {
		options.setSkyBitmap(bitmap(64, 32));
		options.setBackgroundPlaneBitmap(bitmap(32, 16));
		options.setBackgroundImageBitmap(bitmap(16, 8));
		options.setSkyDrawMode(Options.DRAW_BITMAP);
		options.setBackgroundPlaneDrawMode(Options.DRAW_BITMAP);
		options.setBackgroundImageDrawMode(Options.DRAW_BITMAP);
		map.surface(480, 800).frame();
		for (int[] size : new int[][] { { 64, 32 }, { 32, 16 }, { 16, 8 } }) {
			int name = uploaded(size[0], size[1]);
			assertTrue(size[0] + "x" + size[1], name != 0 && drawn(name));
		}

		options.setSkyDrawMode(Options.DRAW_NOTHING);
		options.setBackgroundPlaneDrawMode(Options.DRAW_NOTHING);
		options.setBackgroundImageDrawMode(Options.DRAW_NOTHING);
		map.fakeGL.clear();
		map.frame();
		// With every mode set to draw nothing, the frame draws nothing at all.
		assertEquals(0, map.fakeGL.count("glDrawArrays"));

		// The sky has no colour mode; the plane draws untextured in its premultiplied colour
		options.setSkyDrawMode(Options.DRAW_COLOR);
		assertEquals(Options.DRAW_NOTHING, options.getSkyDrawMode());
		options.setBackgroundPlaneDrawMode(Options.DRAW_COLOR);
		options.setBackgroundPlaneColor(0x80ff8000);
		map.fakeGL.clear();
		map.frame();
		assertEquals(1, map.fakeGL.count("glDrawArrays"));
		float a = 0x80 / 255f;
		// Colour 0x80ff8000 has alpha a = 0x80 / 255, so red 1 becomes a, green 0x80 / 255 becomes
		// 0x80 / 255 * a, and blue stays 0.
		assertArrayEquals(new Object[] { a, 0x80 / 255f * a, 0f, a }, map.fakeGL.calls("glColor4f").get(0).args);
		List<FakeGL.Call> calls = map.fakeGL.calls();
		int color = calls.indexOf(map.fakeGL.calls("glColor4f").get(0));
		// Texturing is disabled immediately before the colour is set, so the plane draws
		// untextured.
		assertEquals("glDisable[" + GL10.GL_TEXTURE_2D + "]", calls.get(color - 1).toString());
	}

	@Test
	public void listenerCalledInPlace() {
		List<String> log = new ArrayList<String>();
		FakeGL gl = map.fakeGL;
		options.setMapListener(new MapListener() {
			public void onMapMoved() {}
			public void onMapClicked(float x, float y, boolean longClick) {}
			public void onVectorElementClicked(VectorElement e, boolean longClick) {}
			public void onLabelClicked(VectorElement e, boolean longClick) {}
			public void onSurfaceChanged(GL10 g, int w, int h) {
				log.add("surface " + w + "x" + h + " " + (g == gl.gl()) + " " + gl.count("glViewport"));
			}
			public void onDrawFrameBefore3D(GL10 g, float dt) {
				log.add("before " + gl.count("glClear") + gl.count("glLoadMatrixf") + gl.count("glDrawArrays"));
			}
			public void onDrawFrameAfter3D(GL10 g, float dt) {
				log.add("after " + gl.count("glClear") + gl.count("glLoadMatrixf") + gl.count("glDrawArrays"));
			}
		});
		options.setSkyBitmap(bitmap(64, 32));
		options.setSkyDrawMode(Options.DRAW_BITMAP);
		map.surface(480, 800).frame();
		// The surface callback gets the same GL after one viewport call. Before-3D runs after one
		// clear and before any matrix load or draw. After-3D runs after two matrix loads and the
		// single sky draw.
		assertEquals("[surface 480x800 true 1, before 100, after 121]", log.toString());
	}

	@Test
	public void newSurfaceUploadsAgain() {
		Bitmap sky = bitmap(64, 32);
		options.setSkyBitmap(sky);
		options.setSkyDrawMode(Options.DRAW_BITMAP);
		map.surface(480, 800);
		// Entry 7 in the texture cache shows whether cached textures survive a new surface.
		map.components.textureMemoryCache.add(7, bitmap(8, 8));
		map.frame();
		int first = uploaded(64, 32);
		assertTrue(first != 0 && map.components.textureMemoryCache.getWithoutMod(7) != 0);

		map.fakeGL.clear();
		map.surface(480, 800).frame();
		int second = uploaded(64, 32);
		// A new surface uploads the sky again under a new name, and the old name is no longer
		// drawn.
		assertTrue(second != 0 && second != first && drawn(second) && !drawn(first));
		// Textures from the previous surface are dropped without delete calls, and the cache entry
		// reads 0.
		assertEquals(0, map.fakeGL.count("glDeleteTextures"));
		assertEquals(0, map.components.textureMemoryCache.getWithoutMod(7));

		// A replaced bitmap's texture is deleted on the GL thread
		options.setSkyBitmap(bitmap(8, 4));
		map.fakeGL.clear();
		map.frame();
		// The next frame deletes the texture of the replaced bitmap, then uploads and draws the
		// new 8x4 bitmap.
		assertArrayEquals(new int[] { second }, (int[]) map.fakeGL.calls("glDeleteTextures").get(0).args[1]);
		assertTrue(drawn(uploaded(8, 4)));
	}
}

/*
 * Checks the texture coordinates that the quadtree nodes derive for their quadrants. It also
 * checks the texture and quad that the watermark renderer sets up, by reading back the calls
 * recorded by the fake GL.
 */
package com.renvinor.base;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import com.renvinor.renderers.TexCoordsQuadTreeNode;
import com.renvinor.renderers.WatermarkRenderer;
import com.renvinor.testutil.FakeGL;
import java.nio.FloatBuffer;
import java.util.Collections;
import javax.microedition.khronos.opengles.GL10;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RendererPartsTest {
	@Test
	public void texCoordsQuadTree() {
		TexCoordsQuadTreeNode root = new TexCoordsQuadTreeNode(3);
		// Coordinates follow the corner order of Utils.FULL_TEX_COORDS, so child 2 covers u 0.5 to
		// 1 and v 0.5 to 1.
		assertArrayEquals(new float[] { 0.5f, 1, 1, 1, 0.5f, 0.5f, 1, 0.5f }, root.getChild(2).coords, 0);
		// Child 1 of the root spans u 0.5 to 1 and v 0 to 0.5; its child 3 is the quarter u 0.5 to
		// 0.75, v 0.25 to 0.5. A tree built with 3 has no nodes below this level.
		TexCoordsQuadTreeNode leaf = root.getChild(1).getChild(3);
		float[] expected = { 0.5f, 0.5f, 0.75f, 0.5f, 0.5f, 0.25f, 0.75f, 0.25f };
		assertArrayEquals(expected, leaf.coords, 0);
		for (int i = 0; i < 4; i++) {
			assertNull(leaf.getChild(i));
		}
		// Called with a null GL, it still fills each node's buffer with that node's coordinates.
		root.calculateTBOs(null);
		assertArrayEquals(expected, read(leaf.texBuf), 0);
	}

	static float[] read(FloatBuffer buf) {
		float[] f = new float[8];
		// Reads through a duplicate so that the buffer's own position stays where it was.
		buf.duplicate().get(f);
		return f;
	}

	@Test
	public void watermarkTextureAndQuad() {
		FakeGL fake = new FakeGL();
		WatermarkRenderer w = new WatermarkRenderer();
		Bitmap a = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
		// Drawing the same bitmap twice makes only one texture, but draws the quad both times.
		w.draw(fake.gl(), a, 0, 0, 0.2f, 1);
		w.draw(fake.gl(), a, 0, 0, 0.2f, 1);
		assertEquals(1, fake.count("glGenTextures"));
		FakeGL.Call image = fake.calls("glTexImage2D").get(0);
		// The 100x60 bitmap is uploaded at 128x64, so the texture coordinates reach only 100/128
		// across and 60/64 down.
		assertEquals(128, image.args[3]);
		assertEquals(64, image.args[4]);
		assertEquals(2, fake.count("glDrawArrays"));
		assertArrayEquals(new Object[] { GL10.GL_TRIANGLE_STRIP, 0, 4 }, fake.calls("glDrawArrays").get(1).args);
		assertArrayEquals(new float[] { 0, 60 / 64f, 100 / 128f, 60 / 64f, 0, 0, 100 / 128f, 0 },
				read((FloatBuffer) fake.calls("glTexCoordPointer").get(1).args[3]), 1e-6f);

		fake.clear();
		// A different bitmap replaces the texture, so only the new texture, name 2, stays live.
		w.draw(fake.gl(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), 1, -1, 0.2f, 2);
		assertEquals(Collections.singleton(2), fake.liveTextures());
		assertArrayEquals(new float[] { 0, 100 / 128f, 200 / 256f, 100 / 128f, 0, 0, 200 / 256f, 0 },
				read((FloatBuffer) fake.calls("glTexCoordPointer").get(0).args[3]), 1e-6f);
		// With size 0.2 and last argument 2, the quad is scaled by 0.1 and moved inward from the
		// corner (1, -1) by the same 0.1.
		assertArrayEquals(new Object[] { 0.9f, -0.9f, 0f }, fake.calls("glTranslatef").get(0).args);
		assertArrayEquals(new Object[] { 0.1f, 0.1f, 1f }, fake.calls("glScalef").get(0).args);
	}
}

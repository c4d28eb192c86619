/*
 * Checks the texture sizes and picking sizes that the style builders produce, with default
 * settings and with custom bitmaps.
 */
package com.renvinor.base;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import com.renvinor.components.TextureInfo;
import com.renvinor.style.LineStyle;
import com.renvinor.style.MarkerStyle;
import com.renvinor.style.PointStyle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StyleTest {
	static void assertTex(float width, float height, TextureInfo t) {
		assertEquals(width, t.width, 1e-6);
		assertEquals(height, t.height, 1e-6);
	}

	@Test
	public void defaultStyles() {
		PointStyle ps = PointStyle.builder().build();
		assertTex(0.2f, 0.2f, ps.textureInfo);
		assertEquals(100000, ps.pickingSize, 0.1);
		LineStyle ls = LineStyle.builder().build();
		// The default line bitmap is 16 pixels wide, so the length covered by one copy of the
		// texture is the width 0.1 divided by 16.
		assertTex(0.1f, 0.1f / 16, ls.textureInfo);
		assertEquals(16, ls.textureInfo.bitmap.getWidth());
		assertEquals(250000, ls.pickingWidth, 0.1);
		assertTrue(ls.stretchMode);
		MarkerStyle ms = MarkerStyle.builder().build();
		// With no bitmap, a marker texture is simply size by size.
		assertNull(ms.textureInfo.bitmap);
		assertTex(0.5f, 0.5f, ms.textureInfo);
	}

	@Test
	public void customBitmapsAndPicking() {
		PointStyle ps = PointStyle.builder().setBitmap(Bitmap.createBitmap(10, 6, Bitmap.Config.ARGB_8888))
				.setSize(0.5f).setPickingSize(0.4f).build();
		// A 10x6 bitmap is padded up to 16x8 by the power-of-two scaling.
		assertEquals(16, ps.textureInfo.bitmap.getWidth());
		assertEquals(8, ps.textureInfo.bitmap.getHeight());
		// The drawn height keeps the original aspect, 0.5 * 6 / 10 = 0.3, not the padded one.
		assertTex(0.5f, 0.3f, ps.textureInfo);
		// Picking size 0.4 becomes 200000 internal units.
		assertEquals(200000, ps.pickingSize, 0.1);
		LineStyle ls = LineStyle.builder().setBitmap(Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888))
				.setWidth(0.2f).setStretch(2).build();
		assertFalse(ls.stretchMode);
		// Width 0.2 with stretch 2 and an 8x4 bitmap gives height 0.2 * 2 * 4 / 8 = 0.2.
		assertTex(0.2f, 0.2f, ls.textureInfo);
		assertEquals(500000, ls.pickingWidth, 0.1);
	}
}

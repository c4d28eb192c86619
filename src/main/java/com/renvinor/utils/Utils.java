package com.renvinor.utils;

import android.graphics.Bitmap;

import com.renvinor.components.TextureInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

public class Utils {
	/** Texture coordinates of a whole texture, corners in the order bottom left, bottom right, top left, top right. */
	public static final float[] FULL_TEX_COORDS = new float[] { 0, 1, 1, 1, 0, 0, 1, 0 };

	public static float toRange(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Smallest power of two that is at least the given value (1 for values below 1).
	 */
	public static int upperPow2(int value) {
		int pow2 = 1;
		while (pow2 < value) {
			pow2 <<= 1;
		}
		return pow2;
	}

	/**
	 * Texture of a marker or point: the bitmap scaled to power-of-two sides, drawn size wide and
	 * as high as the bitmap's aspect asks. A null bitmap gives a size x size texture with no image.
	 */
	public static TextureInfo createTextureInfo(Bitmap bitmap, float size) {
		if (bitmap == null) {
			return new TextureInfo(null, FULL_TEX_COORDS, size, size);
		}
		return new TextureInfo(powerOfTwoBitmap(bitmap), FULL_TEX_COORDS, size, size * bitmap.getHeight() / bitmap.getWidth());
	}

	/**
	 * Texture of a line: width across the line; height is the length along the line that one copy
	 * of the texture covers, stretched by the given factor.
	 */
	public static TextureInfo createTextureInfo(Bitmap bitmap, float width, float stretch) {
		if (bitmap == null) {
			return new TextureInfo(null, FULL_TEX_COORDS, width, width * stretch);
		}
		return new TextureInfo(powerOfTwoBitmap(bitmap), FULL_TEX_COORDS, width, width * stretch * bitmap.getHeight() / bitmap.getWidth());
	}

	/**
	 * The bitmap itself if its sides are powers of two, else a copy scaled up to such sides.
	 */
	public static Bitmap powerOfTwoBitmap(Bitmap bitmap) {
		int width = upperPow2(bitmap.getWidth());
		int height = upperPow2(bitmap.getHeight());
		if (width == bitmap.getWidth() && height == bitmap.getHeight()) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	public static void deleteTexture(GL10 gl, int textureId) {
		gl.glDeleteTextures(1, new int[] { textureId }, 0);
	}

	/**
	 * Uploads the bitmap and its halved copies down to 1x1 as the mipmap levels of a new texture.
	 * @return the GL name of the texture
	 */
	public static int buildMipmaps(GL10 gl, Bitmap bitmap) {
		int[] textureIds = new int[1];
		gl.glGenTextures(1, textureIds, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
		Bitmap level = bitmap;
		for (int i = 0; ; i++) {
			if (level.getConfig() != Bitmap.Config.ARGB_8888) {
				level = level.copy(Bitmap.Config.ARGB_8888, false);
			}
			ByteBuffer pixels = ByteBuffer.allocateDirect(level.getWidth() * level.getHeight() * 4).order(ByteOrder.nativeOrder());
			level.copyPixelsToBuffer(pixels);
			pixels.position(0);
			gl.glTexImage2D(GL10.GL_TEXTURE_2D, i, GL10.GL_RGBA, level.getWidth(), level.getHeight(), 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixels);
			if (level.getWidth() == 1 && level.getHeight() == 1) {
				break;
			}
			Bitmap next = Bitmap.createScaledBitmap(level, Math.max(1, level.getWidth() / 2), Math.max(1, level.getHeight() / 2), true);
			if (level != bitmap) {
				level.recycle();
			}
			level = next;
		}
		if (level != bitmap) {
			level.recycle();
		}
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		return textureIds[0];
	}
}

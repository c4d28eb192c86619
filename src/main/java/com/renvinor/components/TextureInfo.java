package com.renvinor.components;

import android.graphics.Bitmap;

/**
 * Bitmap of a texture with the texture coordinates of its quad corners (bottom left, bottom right,
 * top left, top right) and the size it is drawn at.
 */
public class TextureInfo {
	public final Bitmap bitmap;
	public final float[] texCoords;
	public final float width;
	public final float height;

	public TextureInfo(Bitmap bitmap, float[] texCoords, float width, float height) {
		this.bitmap = bitmap;
		this.texCoords = texCoords;
		this.width = width;
		this.height = height;
	}
}

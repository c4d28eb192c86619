package com.renvinor.style;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.renvinor.components.TextureInfo;
import com.renvinor.utils.Utils;

/**
 * Defines the style of marker type vector element - bitmap and size of it.
 */
public class MarkerStyle extends BillBoardStyle {
	/** Bitmap info for the marker style. */
    public final TextureInfo textureInfo;

    /** Width of the marker in cm units. */
    public final float size;

    public MarkerStyle(Builder<?> builder) {
        super(builder);
        // The size is kept both in the texture info and as its own field.
        this.textureInfo = Utils.createTextureInfo(builder.bitmap, builder.size);
        this.size = builder.size;
    }

    public static class Builder<T extends Builder<T>> extends BillBoardStyle.Builder<T> {

		private static final byte[] emptyData = new byte[0];
		/**
		 * Built once when the class loads and shared by every builder.
		 */
		private static final Bitmap defaultBitmap = BitmapFactory.decodeByteArray(emptyData, 0, emptyData.length);

		protected Bitmap bitmap = defaultBitmap;
		/**
		 * The default marker width is 0.5 cm.
		 */
		protected float size = 0.5f;

    	{
    		// -1 sets every bit of the packed colour, overriding the base builder's default.
    		color = -1;
    	}

        /**
         * Set marker image as bitmap.
         * @param bitmap bitmap with marker image.
         * @return Builder to support fluent API.
         */
    	public T setBitmap(Bitmap bitmap) {
    		this.bitmap = bitmap;
    		return self();
    	}

        /**
         * Set the marker size on map.
         * @param size width of the marker in cm units.
         * @return Builder to support fluent API.
         */
    	public T setSize(float size) {
    		this.size = size;
    		return self();
    	}

    	public MarkerStyle build() {
    		return new MarkerStyle(this);
    	}

    }

    public static Builder<?> builder() {
        return new Builder<>();
    }
}

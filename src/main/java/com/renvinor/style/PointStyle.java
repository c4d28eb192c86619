package com.renvinor.style;

import android.graphics.Bitmap;

import com.renvinor.components.Color;
import com.renvinor.components.TextureInfo;
import com.renvinor.utils.Utils;

/**
 * Defines the style of point type vector element - texture, texture size and picking size.
 */
public class PointStyle extends Style {
	/** Texture info for the point/line end style. */
    public final TextureInfo textureInfo;

    /** Size of object for picking calculation. */
    public final float pickingSize;

    public PointStyle(Builder<?> builder) {
        super(builder);
        this.textureInfo = Utils.createTextureInfo(builder.bitmap, builder.size);
        // The default picking size equals the drawn size. For example, the default 0.2 gives 0.2 *
        // 500000 = 100000.
        this.pickingSize = (builder.pickingSize != null ? builder.pickingSize : builder.size) * 500000.0f;
    }

    public static class Builder<T extends Builder<T>> extends Style.Builder<T> {
        /**
         * This bitmap is shared by all builders, so it must not be modified.
         */
        private static Bitmap defaultBitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);

        static {
        	for (int y = 0; y < defaultBitmap.getHeight(); y++) {
        		for (int x = 0; x < defaultBitmap.getWidth(); x++) {
        			float tx = 2.0f * (x + 0.5f) / defaultBitmap.getWidth() - 1;
        			float ty = 2.0f * (y + 0.5f) / defaultBitmap.getHeight() - 1;
        			int alpha = 0;
        			// This draws a round dot. Pixels outside the unit circle stay fully
        			// transparent. Inside it, alpha is 255 where tx*tx + ty*ty is at most about
        			// 0.29 and fades to 0 at about 0.86.
        			if (tx * tx + ty * ty < 1) {
        				alpha = (int)(255 * Math.max(0, Math.min(1, 1.5f - 1.75f * Math.abs(tx * tx + ty * ty))));
        			}
        			defaultBitmap.setPixel(x, y, Color.argb(alpha, 255, 255, 255));
        		}
        	}
        }

        private Bitmap bitmap = defaultBitmap;
        private float size = 0.2f;
        private Float pickingSize = null;

        {
        	// -1 sets every bit of the packed colour, overriding the base builder's default.
        	color = -1;
        }

        /**
         * Set point style texture as a bitmap.
         * @param bitmap bitmap for point style texture.
         * @return Builder to support fluent API.
         */
        public T setBitmap(Bitmap bitmap) {
        	this.bitmap = bitmap;
        	return self();
        }

        /**
         * Set the size of point style object on the map.
         * @param size size in cm units.
         * @return Builder to support fluent API.
         */
        public T setSize(float size) {
        	this.size = size;
        	return self();
        }

        /**
         * Set picking size manually. Default is same as style size.
         * @param size picking size in cm units.
         * @return Builder to support fluent API.
         */
        public T setPickingSize(float size) {
        	this.pickingSize = size;
        	return self();
        }

        public PointStyle build() {
            return new PointStyle(this);
        }
    }

    public static Builder<?> builder() {
        return new Builder<>();
    }

}

package com.renvinor.style;

import android.graphics.Bitmap;

import com.renvinor.components.Color;
import com.renvinor.components.TextureInfo;
import com.renvinor.utils.Utils;

/**
 * Style of line type vector element - texture, width of the line and point style.
 */
public class LineStyle extends Style {
	/** Line style texture. */
    public final TextureInfo textureInfo;

    /** Style of line endpoints. */
    public final PointStyle pointStyle;

    /** If true then texture vcoord does not repeat, i.e. texture is stretched. */
    public final boolean stretchMode;

    /** Width of the line that is used for hit detection. */
    public final float pickingWidth;

    public LineStyle(Builder<?> builder) {
        super(builder);
        this.textureInfo = Utils.createTextureInfo(builder.bitmap, builder.width, builder.stretch);
        this.pointStyle = builder.pointStyle;
        // A texture one pixel high or less is stretched rather than repeated, so the default 16x1
        // bitmap is stretched. A null bitmap fails here.
        this.stretchMode = builder.bitmap.getHeight() <= 1;
        // The default picking width is 5x the line width. For example, width 0.1 gives 0.5, times
        // 500000 = 250000.
        this.pickingWidth = (builder.pickingWidth != null ? builder.pickingWidth : builder.width * 5) * 500000.0f;
    }

    public static class Builder<T extends Builder<T>> extends Style.Builder<T> {
        /**
         * This bitmap is shared by all builders, so it must not be modified.
         */
        private static Bitmap defaultBitmap = Bitmap.createBitmap(16, 1, Bitmap.Config.ARGB_8888);

        static {
        	for (int x = 0; x < defaultBitmap.getWidth(); x++) {
        		float tx = 2.0f * (x + 0.5f) / defaultBitmap.getWidth() - 1;
        		// This is the alpha profile across the line. It is fully opaque where |tx| is at
        		// most about 0.53 and falls to 0 at about 0.93, so the edge pixels (|tx| = 0.9375)
        		// are transparent.
        		int alpha = (int)(255 * Math.max(0, Math.min(1, 1.5f - 1.75f * Math.abs(tx * tx))));
        		defaultBitmap.setPixel(x, 0, Color.argb(alpha, 255, 255, 255));
        	}
        }
        protected Bitmap bitmap = defaultBitmap;
        protected float width = 0.1f;
        protected Float pickingWidth = null;
        protected float stretch = 1;
        protected PointStyle pointStyle;

        {
        	// -1 sets every bit of the packed colour, overriding the base builder's default.
        	color = -1;
        }

        /**
         * Set texture bitmap as drawing style.
         * @param bitmap texture to set for the line.
         * @return Builder to support fluent API.
         */
        public T setBitmap(Bitmap bitmap) {
        	this.bitmap = bitmap;
        	return self();
        }

        /**
         * Set the width of the drawn line.
         * @param width width of the line in cm units.
         * @return Builder to support fluent API.
         */
        public T setWidth(float width) {
        	this.width = width;
        	return self();
        }

        /**
         * Set the width for picking manually. Default is 5x of given width.
         * @param width width used for picking in cm units.
         * @return Builder to support fluent API.
         */
        public T setPickingWidth(float width) {
        	this.pickingWidth = width;
        	return self();
        }

        /**
         * Set the stretch value. Set this value to value larger than 1 to reduce texture repeat in line direction.
         * @param stretch stretching scale.
         * @return Builder to support fluent API.
         */
        public T setStretch(float stretch) {
        	this.stretch = stretch;
        	return self();
        }

        /**
         * Set the style of line ends.
         * @param pointStyle style of the line ends.
         * @return Builder to support fluent API.
         */
        public T setPointStyle(PointStyle pointStyle) {
        	this.pointStyle = pointStyle;
        	return self();
        }

        public LineStyle build() {
            return new LineStyle(this);
        }
    }

    public static Builder<?> builder() {
        return new Builder<>();
    }
}

package com.renvinor.style;

import com.renvinor.components.Color;

/**
 * Base of the vector element styles: the colour the element is drawn with.
 */
public class Style {
	/** Colour that the texture is multiplied with. */
	public final Color color;

	public Style(Builder<?> builder) {
		this.color = new Color(builder.color);
	}

	public static class Builder<T extends Builder<T>> {
		protected int color = 0xff000000;

		/**
		 * Set the colour of the element.
		 * @param color packed ARGB colour.
		 * @return Builder to support fluent API.
		 */
		public T setColor(int color) {
			this.color = color;
			return self();
		}

		@SuppressWarnings("unchecked")
		protected T self() {
			return (T) this;
		}
	}
}

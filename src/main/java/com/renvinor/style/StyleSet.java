package com.renvinor.style;

/**
 * Styles of a vector element by zoom level.
 */
public class StyleSet<T extends Style> {
	private final T style;

	public StyleSet(T style) {
		this.style = style;
	}

	/**
	 * @return the style used at the given zoom level
	 */
	public T getZoomStyle(int zoom) {
		return style;
	}
}

package com.renvinor.style;

/**
 * Base of the styles of elements that are drawn facing the camera.
 */
public class BillBoardStyle extends Style {

	public BillBoardStyle(Builder<?> builder) {
		super(builder);
	}

	public static class Builder<T extends Builder<T>> extends Style.Builder<T> {
	}
}

package com.renvinor.components;

/**
 * Rectangular area given by its left, top, right and bottom edges.
 */
public class Bounds {
	public final float left, top, right, bottom;

	public Bounds(float left, float top, float right, float bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
}

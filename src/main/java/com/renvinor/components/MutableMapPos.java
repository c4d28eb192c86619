/*
 * Double-precision point for work that float would round, with vector add and subtract.
 */
package com.renvinor.components;

/**
 * Double precision position for intermediate calculations.
 */
public class MutableMapPos {
	public double x, y, z;

	/**
	 * z is reset to 0, not kept.
	 */
	public void setCoords(double x, double y) {
		this.x = x;
		this.y = y;
		this.z = 0;
	}

	public void setCoords(MapPos mapPos) {
		this.x = mapPos.x;
		this.y = mapPos.y;
		this.z = mapPos.z;
	}

	public void add(MutableVector vector) {
		x += vector.x;
		y += vector.y;
		z += vector.z;
	}

	public void subtract(MutableVector vector) {
		x -= vector.x;
		y -= vector.y;
		z -= vector.z;
	}
}

package com.renvinor.components;

/**
 * Direction vector with float coordinates.
 */
public class Vector extends MapPos {

	public Vector(double x, double y, double z) {
		super(x, y, z);
	}

	/**
	 * Ignores z; the casts square each coordinate in double.
	 */
	public double getLength2D() {
		return Math.sqrt((double) x * x + (double) y * y);
	}
}

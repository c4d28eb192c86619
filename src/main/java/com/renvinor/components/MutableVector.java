package com.renvinor.components;

/**
 * Double precision vector for intermediate calculations.
 */
public class MutableVector {
	public double x, y, z;

	public void setCoords(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * (3,4,0) becomes (0.6,0.8,0); a zero vector stays as it is instead of dividing by 0.
	 */
	public void normalize3D() {
		double length = Math.sqrt(x * x + y * y + z * z);
		if (length > 0) {
			x /= length;
			y /= length;
			z /= length;
		}
	}
}

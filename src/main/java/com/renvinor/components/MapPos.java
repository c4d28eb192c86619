/*
 * Float position whose fields can change in place; the no-argument constructor leaves all three at
 * 0.
 */
package com.renvinor.components;

/**
 * Mutable map position (x, y, z).
 */
public class MapPos {
	public float x, y, z;

	public MapPos() {
	}

	public MapPos(double x, double y) {
		this(x, y, 0);
	}

	public MapPos(double x, double y, double z) {
		this.x = (float) x;
		this.y = (float) y;
		this.z = (float) z;
	}

	/**
	 * Unlike MutableMapPos.setCoords(x, y), this leaves z unchanged.
	 */
	public void setCoords(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void setCoords(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	@Override
	public String toString() {
		return "MapPos [x=" + x + ", y=" + y + ", z=" + z + "]";
	}
}

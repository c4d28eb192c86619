/*
 * Float position fixed at construction; doubles are narrowed to float.
 */
package com.renvinor.components;

/**
 * Map position that cannot change once created.
 */
public class ImmutableMapPos {
	public final float x, y, z;

	public ImmutableMapPos(double x, double y) {
		this(x, y, 0);
	}

	public ImmutableMapPos(double x, double y, double z) {
		// Floats hold integers exactly only up to 2^24 (16777216), so larger coordinates round.
		this.x = (float) x;
		this.y = (float) y;
		this.z = (float) z;
	}

	@Override
	public String toString() {
		return "ImmutableMapPos [x=" + x + ", y=" + y + ", z=" + z + "]";
	}
}

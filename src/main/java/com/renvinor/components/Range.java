package com.renvinor.components;

/**
 * Closed range of values from min to max.
 */
public class Range {
	public final float min, max;

	public Range(float min, float max) {
		this.min = min;
		this.max = max;
	}
}

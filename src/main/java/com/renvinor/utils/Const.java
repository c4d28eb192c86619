package com.renvinor.utils;

public class Const {
	/** Natural logarithm of 0.5. */
	public static final float LOG_E_05 = (float) Math.log(0.5);

	/** Half of the vertical field of view, in degrees. */
	public static final float HALF_FOV_Y = 30.0f;

	/** Tangent of half the vertical field of view: half the view height at distance 1. */
	public static final float HALF_FOV_TAN_Y = (float) Math.tan(Math.toRadians(HALF_FOV_Y));
}

package com.renvinor.components;

/**
 * Packed ARGB colour split into float channels (0..1) as OpenGL takes them.
 */
public class Color {
	public final int argb;
	public final float r, g, b, a;

	public Color(int argb) {
		this.argb = argb;
		this.a = ((argb >>> 24) & 0xff) / 255.0f;
		this.r = ((argb >> 16) & 0xff) / 255.0f;
		this.g = ((argb >> 8) & 0xff) / 255.0f;
		this.b = (argb & 0xff) / 255.0f;
	}

	public static int argb(int a, int r, int g, int b) {
		return (a << 24) | (r << 16) | (g << 8) | b;
	}
}

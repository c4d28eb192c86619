/*
 * Computes a convex hull with the monotone chain: a sorted copy of the points is scanned left to
 * right for the lower chain, then right to left for the upper chain, in one buffer.
 */
package com.renvinor.utils;

import com.renvinor.components.MapPos;

import java.util.Arrays;
import java.util.Comparator;

public class GeomUtils {

	/**
	 * Convex hull of the points on the x-y plane (monotone chain), counter-clockwise.
	 */
	public static MapPos[] calculateConvexHull(MapPos[] points) {
		if (points.length < 3) {
			// Fewer than three points come back unchanged, in input order.
			return points.clone();
		}
		MapPos[] sorted = points.clone();
		Arrays.sort(sorted, new Comparator<MapPos>() {
			@Override
			public int compare(MapPos a, MapPos b) {
				return a.x != b.x ? Float.compare(a.x, b.x) : Float.compare(a.y, b.y);
			}
		});
		MapPos[] hull = new MapPos[2 * sorted.length];
		int count = 0;
		for (int i = 0; i < sorted.length; i++) {
			// A cross product of zero or less pops the point, so collinear points are left out.
			while (count >= 2 && cross(hull[count - 2], hull[count - 1], sorted[i]) <= 0) {
				count--;
			}
			hull[count++] = sorted[i];
		}
		// Starting lower at count + 1 keeps the upper chain from popping points of the finished
		// lower chain.
		for (int i = sorted.length - 2, lower = count + 1; i >= 0; i--) {
			while (count >= lower && cross(hull[count - 2], hull[count - 1], sorted[i]) <= 0) {
				count--;
			}
			hull[count++] = sorted[i];
		}
		// The last point repeats the first and is dropped.
		return Arrays.copyOf(hull, count - 1);
	}

	private static double cross(MapPos o, MapPos a, MapPos b) {
		return ((double) a.x - o.x) * ((double) b.y - o.y) - ((double) a.y - o.y) * ((double) b.x - o.x);
	}
}

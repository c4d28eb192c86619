// Stand-in: a small replacement for the projection library's API this project calls; the math is done by proj4j.
package com.jhlabs.map;

/**
 * Holder of the 2D point type used by projections.
 */
public abstract class Point2D {

	/**
	 * Point with double precision coordinates.
	 */
	public static class Double extends Point2D {
		public double x;
		public double y;

		public Double() {
		}

		public Double(double x, double y) {
			this.x = x;
			this.y = y;
		}
	}
}

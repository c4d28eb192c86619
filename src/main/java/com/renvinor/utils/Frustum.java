package com.renvinor.utils;

/**
 * View frustum as six planes in world coordinates, for tests against areas of the map plane
 * (z = 0).
 */
public class Frustum {
	private final double[][] planes = new double[6][4];

	public Frustum(float[] projection, double[] modelview) {
		double[] p = new double[16];
		for (int i = 0; i < 16; i++) {
			p[i] = projection[i];
		}
		double[] m = new double[16];
		Matrix.multiplyMM(m, p, modelview);
		// Each plane is row 3 plus or minus row 0, 1 or 2 of the clip matrix.
		for (int i = 0; i < 6; i++) {
			double sign = (i % 2 == 0) ? 1 : -1;
			int row = i / 2;
			double length = 0;
			for (int j = 0; j < 4; j++) {
				planes[i][j] = m[j * 4 + 3] + sign * m[j * 4 + row];
				if (j < 3) {
					length += planes[i][j] * planes[i][j];
				}
			}
			length = Math.sqrt(length);
			for (int j = 0; j < 4; j++) {
				planes[i][j] /= length;
			}
		}
	}

	/**
	 * @return false if the circle on the map plane is certainly outside the frustum
	 */
	public boolean circleIntersects(double x, double y, double radius) {
		for (double[] plane : planes) {
			if (plane[0] * x + plane[1] * y + plane[3] < -radius) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return false if the rectangle on the map plane is certainly outside the frustum
	 */
	public boolean squareIntersects(double minX, double minY, double maxX, double maxY) {
		for (double[] plane : planes) {
			if (plane[0] * minX + plane[1] * minY + plane[3] < 0 && plane[0] * maxX + plane[1] * minY + plane[3] < 0
					&& plane[0] * minX + plane[1] * maxY + plane[3] < 0 && plane[0] * maxX + plane[1] * maxY + plane[3] < 0) {
				return false;
			}
		}
		return true;
	}
}

package com.renvinor.utils;

/**
 * 4x4 matrix operations on column-major arrays, as OpenGL stores them.
 */
public class Matrix {

	/**
	 * View matrix of a camera at eye looking at center, with the given up direction.
	 */
	public static void setLookAtM(double[] rm, double eyeX, double eyeY, double eyeZ, double centerX, double centerY, double centerZ,
			double upX, double upY, double upZ) {
		double fx = centerX - eyeX, fy = centerY - eyeY, fz = centerZ - eyeZ;
		double fl = Math.sqrt(fx * fx + fy * fy + fz * fz);
		fx /= fl;
		fy /= fl;
		fz /= fl;
		// side = forward x up
		double sx = fy * upZ - fz * upY, sy = fz * upX - fx * upZ, sz = fx * upY - fy * upX;
		double sl = Math.sqrt(sx * sx + sy * sy + sz * sz);
		sx /= sl;
		sy /= sl;
		sz /= sl;
		// u = side x forward
		double ux = sy * fz - sz * fy, uy = sz * fx - sx * fz, uz = sx * fy - sy * fx;
		rm[0] = sx;
		rm[1] = ux;
		rm[2] = -fx;
		rm[3] = 0;
		rm[4] = sy;
		rm[5] = uy;
		rm[6] = -fy;
		rm[7] = 0;
		rm[8] = sz;
		rm[9] = uz;
		rm[10] = -fz;
		rm[11] = 0;
		rm[12] = -(sx * eyeX + sy * eyeY + sz * eyeZ);
		rm[13] = -(ux * eyeX + uy * eyeY + uz * eyeZ);
		rm[14] = fx * eyeX + fy * eyeY + fz * eyeZ;
		rm[15] = 1;
	}

	/**
	 * Sets the perspective entries of a projection matrix whose other entries are already 0, and
	 * entry 11 is -1.
	 */
	public static void frustumReinitializeM(float[] m, double left, double right, double bottom, double top, double near, double far) {
		m[0] = (float) (2 * near / (right - left));
		m[5] = (float) (2 * near / (top - bottom));
		m[8] = (float) ((right + left) / (right - left));
		m[9] = (float) ((top + bottom) / (top - bottom));
		m[10] = (float) (-(far + near) / (far - near));
		m[14] = (float) (-2 * far * near / (far - near));
	}

	/**
	 * result = lhs * rhs
	 */
	public static void multiplyMM(double[] result, double[] lhs, double[] rhs) {
		for (int col = 0; col < 4; col++) {
			for (int row = 0; row < 4; row++) {
				double sum = 0;
				for (int k = 0; k < 4; k++) {
					sum += lhs[k * 4 + row] * rhs[col * 4 + k];
				}
				result[col * 4 + row] = sum;
			}
		}
	}
}

// Stand-in: a small replacement for the projection library's API this project calls; the math is done by proj4j.
package com.jhlabs.map.proj;

import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

import com.jhlabs.map.Point2D;

/**
 * Map projection between WGS84 longitude/latitude (degrees) and a projected coordinate system.
 */
public class Projection {
	private final CoordinateTransform forward;
	private final CoordinateTransform inverse;

	Projection(CoordinateReferenceSystem wgs84, CoordinateReferenceSystem projected) {
		CoordinateTransformFactory factory = new CoordinateTransformFactory();
		forward = factory.createTransform(wgs84, projected);
		inverse = factory.createTransform(projected, wgs84);
	}

	/**
	 * Project WGS84 longitude/latitude in degrees to projected x/y.
	 * @param src lon (x) and lat (y) in degrees
	 * @param dst receives projected coordinates
	 * @return dst
	 */
	public Point2D.Double transform(Point2D.Double src, Point2D.Double dst) {
		return apply(forward, src, dst);
	}

	/**
	 * Unproject projected x/y to WGS84 longitude/latitude in degrees.
	 * @param src projected coordinates
	 * @param dst receives lon (x) and lat (y) in degrees
	 * @return dst
	 */
	public Point2D.Double inverseTransform(Point2D.Double src, Point2D.Double dst) {
		return apply(inverse, src, dst);
	}

	private static Point2D.Double apply(CoordinateTransform transform, Point2D.Double src, Point2D.Double dst) {
		ProjCoordinate out = new ProjCoordinate();
		transform.transform(new ProjCoordinate(src.x, src.y), out);
		dst.x = out.x;
		dst.y = out.y;
		return dst;
	}
}

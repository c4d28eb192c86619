/*
 * Holds camera limits in volatile fields, so each setter's single reference write is seen at once
 * by threads that read it. Ranges and bounds are immutable objects, replaced whole rather than
 * changed in place.
 */
package com.renvinor.components;

/**
 * Limits of the camera: map bounds in internal coordinates, zoom and tilt range, rotation.
 */
public class Constraints {
	/**
	 * The default of ±500000 matches the 10^6-unit internal span that Projection maps its bounds
	 * to.
	 */
	public static final Bounds DEFAULT_MAP_BOUNDS = new Bounds(-500000.0f, 500000.0f, 500000.0f, -500000.0f);
	public static final Range DEFAULT_ZOOM_RANGE = new Range(0, 24);
	/**
	 * 30 to 90 degrees, about 0.524 to 1.571 radians.
	 */
	public static final Range DEFAULT_TILT_RANGE = new Range((float) Math.toRadians(30), (float) Math.toRadians(90));

	private volatile Bounds mapBounds = DEFAULT_MAP_BOUNDS;
	private volatile Range zoomRange = DEFAULT_ZOOM_RANGE;
	private volatile Range tiltRange = DEFAULT_TILT_RANGE;
	private volatile boolean rotatable = true;

	public Bounds getMapBoundsInternal() {
		return mapBounds;
	}

	public void setMapBoundsInternal(Bounds mapBounds) {
		this.mapBounds = mapBounds;
	}

	public Range getZoomRange() {
		return zoomRange;
	}

	public void setZoomRange(Range zoomRange) {
		this.zoomRange = zoomRange;
	}

	/**
	 * Tilt range in radians; 90 degrees looks straight down.
	 */
	public Range getTiltRangeRad() {
		return tiltRange;
	}

	public void setTiltRangeRad(Range tiltRange) {
		this.tiltRange = tiltRange;
	}

	public boolean isRotatable() {
		return rotatable;
	}

	public void setRotatable(boolean rotatable) {
		this.rotatable = rotatable;
	}
}

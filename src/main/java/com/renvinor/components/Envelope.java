/*
 * Axis-aligned float rectangle used for bounds tests. It is built from corners, from a point array
 * or as a copy, then checked for containment and overlap, both inclusive of edges. It can also be
 * grown in place to a minimum width and height.
 */
package com.renvinor.components;

public class Envelope {
	private float minX, minY, maxX, maxY;

	/*
	 * Rectangle area defined by minimum and maximum X,Y coordinates
	 */
	public Envelope(float minX, float minY, float maxX, float maxY) {
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
	}

	/*
	 * Bounds of the given points
	 */
	public Envelope(MapPos[] points) {
		// Starts inverted at the extreme float values so the first point sets all four bounds;
		// with an empty array, min stays above max.
		this(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
		for (MapPos point : points) {
			minX = Math.min(minX, point.x);
			minY = Math.min(minY, point.y);
			maxX = Math.max(maxX, point.x);
			maxY = Math.max(maxY, point.y);
		}
	}

	public Envelope(Envelope envelope) {
		this.minX = envelope.minX;
		this.minY = envelope.minY;
		this.maxX = envelope.maxX;
		this.maxY = envelope.maxY;
	}

	public float getMinX() {
		return minX;
	}

	public float getMinY() {
		return minY;
	}

	public float getMaxX() {
		return maxX;
	}

	public float getMaxY() {
		return maxY;
	}
	
	public boolean contains(Envelope envelope2) {
		if (minX <= envelope2.minX && minY <= envelope2.minY && maxX >= envelope2.maxX && maxY >= envelope2.maxY) {
			return true;
		}
		return false;
	}
	
	/*
	 * Checks if two rectangle areas intersect.
	 */
	public boolean intersects(Envelope envelope2) {
		// The strict comparisons mean rectangles that only share an edge still count as
		// intersecting.
		if (envelope2.maxX < minX) {
			return false;
		}

		if (envelope2.minX > maxX) {
			return false;
		}
		if (envelope2.maxY < minY) {
			return false;
		}
		if (envelope2.minY > maxY) {
			return false;
		}

		return true;
	}

	/*
	 * Scales rectangle to specific minimum dimensions
	 */
	public void setMinSize(float minWidth, float minHeight) {
		// Padding is split evenly: width 2 with minWidth 10 gives pad 8, moving each side out by
		// 4; a rectangle already wide enough is left unchanged.
		float padWidth = minWidth - (maxX - minX);
		if (padWidth > 0) {
			minX -= padWidth * 0.5f;
			maxX += padWidth * 0.5f;
		}
		float padHeight = minHeight - (maxY - minY);
		if (padHeight > 0) {
			minY -= padHeight * 0.5f;
			maxY += padHeight * 0.5f;
		}
	}
}

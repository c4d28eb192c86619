/*
 * Geometry for a single location. It keeps the given position and, when calculateInternalPos is
 * called, stores the projected form and a zero-area envelope around it.
 */
package com.renvinor.geometry;

import com.renvinor.components.ImmutableMapPos;
import com.renvinor.projections.Projection;
import com.renvinor.style.PointStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;

public class Point extends Geometry {
	private ImmutableMapPos initialMapPos;
	private ImmutableMapPos mapPos;

	/*
	 * Defines point location
	 */
	public Point(ImmutableMapPos mapPos, Label label, PointStyle pointStyle, Object userData) {
		this(mapPos, label, new StyleSet<PointStyle>(pointStyle), userData);
	}

	public Point(ImmutableMapPos mapPos, Label label, StyleSet<PointStyle> styleSet, Object userData) {
		super(label, styleSet, userData);
		this.initialMapPos = mapPos;
	}

	/**
	 * The projected position, which is null until calculateInternalPos has run.
	 */
	public ImmutableMapPos getMapPos() {
		return mapPos;
	}

	@Override
	public void calculateInternalPos(Projection projection) {
		// Projects from initialMapPos every time, so repeated calls with a new projection do not
		// compound.
		mapPos = projection.toInternal(initialMapPos.x, initialMapPos.y);
		envelope = new Envelope(new Coordinate(mapPos.x, mapPos.y));
	}

}

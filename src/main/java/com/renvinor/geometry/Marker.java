/*
 * Places a point-like vector element. The unprojected position given at construction is kept, and
 * calculateInternalPos projects it into internal coordinates and sets a zero-area envelope there.
 */
package com.renvinor.geometry;

import com.renvinor.components.ImmutableMapPos;
import com.renvinor.projections.Projection;
import com.renvinor.style.MarkerStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;

public class Marker extends VectorElement {
	private ImmutableMapPos initialMapPos;
	protected ImmutableMapPos mapPos;
	

	/*
	 * Graphical object represented by simple image.
	 */
	public Marker(ImmutableMapPos mapPos, Label label, MarkerStyle markerStyle, Object userData) {
		this(mapPos, label, new StyleSet<MarkerStyle>(markerStyle), userData);
	}

	public Marker(ImmutableMapPos mapPos, Label label, StyleSet<MarkerStyle> styleSet, Object userData) {
		super(label, styleSet, userData);
		this.initialMapPos = mapPos;
	}

	/**
	 * Holds the projected position once calculateInternalPos has run.
	 */
	public ImmutableMapPos getMapPos() {
		return mapPos;
	}

	@Override
	public void calculateInternalPos(Projection projection) {
		// Projection always starts from initialMapPos, so repeated calls never compound.
		mapPos = projection.toInternal(initialMapPos.x, initialMapPos.y);
		envelope = new Envelope(new Coordinate(mapPos.x, mapPos.y));
	}

}

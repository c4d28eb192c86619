/*
 * A single model anchored at one map position, projected on demand into internal coordinates with
 * a point envelope.
 */
package com.renvinor.geometry;

import com.renvinor.components.ImmutableMapPos;
import com.renvinor.projections.Projection;
import com.renvinor.style.ModelStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;

public class NMLModel extends VectorElement {
	private ImmutableMapPos mapPos;
	private ImmutableMapPos initialMapPos;

	public NMLModel(ImmutableMapPos mapPos, Label label, StyleSet<ModelStyle> styleSet, Object userData) {
		super(label, styleSet, userData);
		this.initialMapPos = mapPos;
	}

	public ImmutableMapPos getMapPos() {
		return mapPos;
	}


	@Override
	public void calculateInternalPos(Projection projection) {
		// Starting from initialMapPos means a call with another projection replaces the earlier
		// result rather than chaining onto it.
		mapPos = projection.toInternal(initialMapPos.x, initialMapPos.y);
		envelope = new Envelope(new Coordinate(mapPos.x, mapPos.y));		
	}

}

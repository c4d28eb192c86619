package com.renvinor.geometry;

import com.renvinor.projections.Projection;
import com.renvinor.style.Style;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;
import com.vividsolutions.jts.geom.Envelope;

/**
 * Base of the elements of vector layers: label, styles by zoom, user data and the envelope in
 * internal coordinates.
 */
public abstract class VectorElement {
	private final Label label;
	private final StyleSet<? extends Style> styleSet;
	private final Object userData;
	private volatile Style activeStyle;

	/** Envelope in internal coordinates, set by calculateInternalPos. */
	protected Envelope envelope;

	public VectorElement(Label label, StyleSet<? extends Style> styleSet, Object userData) {
		this.label = label;
		this.styleSet = styleSet;
		this.userData = userData;
	}

	/**
	 * Calculate the internal coordinates and the envelope with the projection of the layer.
	 */
	public abstract void calculateInternalPos(Projection projection);

	public Envelope getEnvelope() {
		return envelope;
	}

	public Label getLabel() {
		return label;
	}

	public Object getUserData() {
		return userData;
	}

	/**
	 * Choose the style for the zoom level; null hides the element.
	 */
	public void setActiveStyle(float zoom) {
		activeStyle = styleSet.getZoomStyle((int) zoom);
	}

	public Style getActiveStyle() {
		return activeStyle;
	}
}

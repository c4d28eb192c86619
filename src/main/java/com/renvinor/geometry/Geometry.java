package com.renvinor.geometry;

import com.renvinor.style.Style;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;

/**
 * Base of the geometric vector elements, points and lines.
 */
public abstract class Geometry extends VectorElement {

	public Geometry(Label label, StyleSet<? extends Style> styleSet, Object userData) {
		super(label, styleSet, userData);
	}
}

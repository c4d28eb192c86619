package com.renvinor.geometry;

import com.renvinor.components.EdgeInfo;
import com.renvinor.components.ImmutableMapPos;
import com.renvinor.projections.Projection;
import com.renvinor.style.LineStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;
import com.vividsolutions.jts.geom.Envelope;

import java.util.LinkedList;
import java.util.List;

public class Line extends Geometry {

	private final List<ImmutableMapPos> mapPoses;
	private final List<EdgeInfo> edgeInfos = new LinkedList<EdgeInfo>();
	private ImmutableMapPos midMapPos;
	private ImmutableMapPos labelMapPos;

	/*
	 * Line defined by set of points. If there are even number of points label will be placed between two middle points. If there are odd
	 * number of points then label will be placed on middle point.
	 */
	public Line(List<ImmutableMapPos> mapPoses, Label label, LineStyle lineStyle,
			Object userData) {
		this(mapPoses, label, new StyleSet<LineStyle>(lineStyle), userData);
	}

	public Line(List<ImmutableMapPos> mapPoses, Label label,
			StyleSet<LineStyle> styleSet, Object userData) {
		super(label, styleSet, userData);

		// Fewer than two vertices is rejected before any state is kept.
		if (mapPoses.size() < 2) {
			throw new RuntimeException(
					"LineString requires at least 2 vertices!");
		}

		this.mapPoses = mapPoses;

		// Even count uses the midpoint of the two middle vertices, e.g. indices 1 and 2 of 4; odd
		// count uses the middle vertex, e.g. index 2 of 5. Computed in source coordinates and
		// projected later.
		if (mapPoses.size() % 2 == 0) {
			ImmutableMapPos mapPos1 = mapPoses.get(mapPoses.size() / 2 - 1);
			ImmutableMapPos mapPos2 = mapPoses.get(mapPoses.size() / 2);
			midMapPos = new ImmutableMapPos(mapPos1.x + (mapPos2.x - mapPos1.x) / 2, mapPos1.y + (mapPos2.y - mapPos1.y) / 2);
		} else {
			ImmutableMapPos mapPos = mapPoses.get(mapPoses.size() / 2);
			midMapPos = new ImmutableMapPos(mapPos.x, mapPos.y);
		}

	}

	@Override
	public void calculateInternalPos(Projection projection) {
		labelMapPos = projection.toInternal(midMapPos.x, midMapPos.y);
		edgeInfos.clear();

		// Start values that any vertex inside ±500000 replaces.
		float minX = 500000, minY = 500000, maxX = -500000, maxY = -500000;

		ImmutableMapPos previousMapPos = null;

		for (ImmutableMapPos mapPos : mapPoses) {
			ImmutableMapPos internalMapPos = projection.toInternal(mapPos.x, mapPos.y);

			minX = Math.min(minX, internalMapPos.x);
			minY = Math.min(minY, internalMapPos.y);
			maxX = Math.max(maxX, internalMapPos.x);
			maxY = Math.max(maxY, internalMapPos.y);

			// Each edge starts at the previous internal vertex, so n vertices give n-1 real edges
			// plus the trailing entry below.
			if (previousMapPos != null) {
				edgeInfos.add(new EdgeInfo(previousMapPos, internalMapPos));
			}
			previousMapPos = internalMapPos;
		}

		// dummy point for last vertex of line. It allows to mark line as last
		// edge
		edgeInfos.add(new EdgeInfo(previousMapPos, null));

		// JTS Envelope takes (x1, x2, y1, y2), which is why the X bounds come first.
		envelope = new Envelope(minX, maxX, minY, maxY);
	}

	public ImmutableMapPos getLabelMapPos() {
		return labelMapPos;
	}

	public List<EdgeInfo> getEdgeInfo() {
		return edgeInfos;
	}

}

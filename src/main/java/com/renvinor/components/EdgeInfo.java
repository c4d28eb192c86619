package com.renvinor.components;

public class EdgeInfo {
	public final ImmutableMapPos pointMapPos;
	public final ImmutableMapPos endPointMapPos;
	public final ImmutableMapPos lineMapPos;
	public final float rotation;
	public final float length;

	/*
	 * Encapsulate information about line segment.
	 * Position of first vertex of line segment, also start point of line middle point of line segment and end point of
	 * line segment are included. Rotation in degrees and length of line segment are calculated automatically. In case
	 * of last vertex of line string, second point can be null, in this case rotation is set to 0 and length to 0.
	 */
	public EdgeInfo(ImmutableMapPos pointMapPos, ImmutableMapPos endPointMapPos) {
		this.pointMapPos = pointMapPos;
		this.endPointMapPos = endPointMapPos;

		if (endPointMapPos != null) {
			float edgeX = endPointMapPos.x - pointMapPos.x;
			float edgeY = endPointMapPos.y - pointMapPos.y;

			// Midpoint of the edge: from (0,0) to (4,2) it is (2,1).
			lineMapPos = new ImmutableMapPos(pointMapPos.x + edgeX / 2, pointMapPos.y + edgeY / 2);
			// Radians to degrees, shifted by -90 so an edge along +y gets 0: (0,1) gives 90-90 =
			// 0, (1,0) gives -90.
			rotation = (float) Math.atan2(edgeY, edgeX) * 57.29578f - 90;
			length = (float) Math.sqrt(edgeX * edgeX + edgeY * edgeY);
		} else {
			lineMapPos = null;
			rotation = 0;
			length = 0;
		}
	}

}

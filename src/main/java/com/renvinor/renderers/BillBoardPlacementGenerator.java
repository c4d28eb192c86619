/*
 * Searches for billboard placements that do not overlap, working in normalized device coordinates
 * computed from the CameraState matrices. computeCorners projects a board's textured quad to four
 * screen corners. The envelope of those corners is tested against a quadtree of boards already
 * accepted, and an overlap is tolerated only when both boards allow it. add tests a board where it
 * currently stands, while fitAndAdd walks the placements from getCandidate and writes the first
 * free one back to the board. The quadtree keeps every accepted board until clear(), so boards
 * added earlier take space from later ones and call order sets priority.
 */
package com.renvinor.renderers;

import com.renvinor.components.CameraState;
import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.geometry.BillBoard;
import com.renvinor.geometry.Line;
import com.renvinor.style.BillBoardStyle;
import com.renvinor.utils.GeomUtils;
import com.renvinor.utils.Matrix;
import com.renvinor.utils.Quadtree;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that attempts to locate non-overlapping positions for BillBoards.
 * 
 */
public class BillBoardPlacementGenerator {
	/**
	 * Upper bound on the placements fitAndAdd tries for one board. Boards with no base element or
	 * a point base offer only one.
	 */
	private static final int MAX_ITERATIONS = 16;
	/**
	 * Caps the edges one sampleLabelPositions call examines, counting centre tests and walked
	 * edges together, across all strips.
	 */
	private static final int MAX_ITERATION_TESTS = 100;
	/**
	 * Degrees an edge may turn away from the run's average angle and still extend the same
	 * straight run.
	 */
	private static final float MAX_LINESTRIP_ANGLE = 5.0f;

	// Screen corners in normalized device coordinates
	private static MapPos[] SCREEN_BOUNDS = { new MapPos(-1, -1), new MapPos(-1, 1), new MapPos(1, 1), new MapPos(1, -1) };

	private final CameraState camera;
	/**
	 * Holds the envelopes of accepted boards in screen coordinates. It is the only state shared
	 * between calls to add and fitAndAdd.
	 */
	private final Quadtree<BoardCandidate> quadtree = new Quadtree<BoardCandidate>(1);

	public BillBoardPlacementGenerator(CameraState camera) {
		this.camera = camera;
	}

	public void clear() {
		quadtree.clear();
	}

	/**
	 * Try adding the BillBoard at its current placement.
	 * 
	 * @param candidate
	 *            BillBoard candidate to compute placement for
	 * @return true if the BillBoard candidate was accepted
	 */
	public boolean add(BillBoard candidate) {
		BoardCandidate internalCandidate = new BoardCandidate(candidate);
		// A board with no active style cannot be sized or tested, so it is never placed.
		if (internalCandidate.style == null) {
			return false;
		}

		LabelPlacement placement = new LabelPlacement(candidate.getInternalState().mapPos, candidate.getInternalState().rotationDeg);
		internalCandidate.corners = computeCorners(placement, internalCandidate);

		// Rejects boards whose projected quad lies wholly outside the screen square from -1 to 1
		// on both axes.
		if (!GeomUtils.polygonsIntersect(SCREEN_BOUNDS, internalCandidate.corners)) {
			return false;
		}

		Envelope env = new Envelope(internalCandidate.corners);
		for (BoardCandidate candidateOverlap : quadtree.query(env)) {
			// Overlap is tolerated only if both the new board and the hit board allow it. Any
			// other hit rejects the board.
			if (internalCandidate.style.allowOverlap && candidateOverlap.style.allowOverlap) {
				continue;
			}
			return false;
		}
		quadtree.insert(env, internalCandidate);

		return true;
	}

	/**
	 * Attempt to fit and add the BillBoard by trying up to MAX_ITERATIONS candidate placements.
	 * 
	 * @param candidate
	 *            Candidate to try
	 * @return true if a non-overlapping placement was found and the BillBoard was added
	 */
	public boolean fitAndAdd(BillBoard candidate) {
		BoardCandidate internalCandidate = new BoardCandidate(candidate);
		if (internalCandidate.style == null) {
			return false;
		}

		// Candidates are tried in getCandidate's order and the first one without a blocking
		// overlap wins. A null candidate means there are no more.
		for (int i = 0; i < MAX_ITERATIONS; i++) {
			LabelPlacement placement = getCandidate(internalCandidate, i);
			if (placement == null) {
				break;
			}
			internalCandidate.corners = computeCorners(placement, internalCandidate);
			final Envelope env = new Envelope(internalCandidate.corners);

			// check if overlaps some non-overlap
			boolean foundIntersection = false;
			for (BoardCandidate candidateOverlap : quadtree.query(env)) {
				if (internalCandidate.style.allowOverlap && candidateOverlap.style.allowOverlap) {
					continue;
				}
				foundIntersection = true;
				break;
			}
			// Not best, but still allowed place
			if (!foundIntersection) {
				// Only here is the board's stored position and rotation changed; add leaves them
				// as they are.
				candidate.updateInternalPlacement(placement.pos, placement.rotation);
				quadtree.insert(env, internalCandidate);
				return true;
			}
		}
		return false;
	}

	private LabelPlacement getCandidate(BoardCandidate candidate, int candidateId) {
		// No base element: only the board's own placement is a candidate
		BillBoard.BaseElement baseElement = candidate.board.getBaseElement();
		// Example: a board with no base element gets candidate 0 at its own map position and
		// rotation. Id 1 returns null, which ends fitAndAdd's loop.
		if (baseElement == null) {
			if (candidateId > 0) {
				return null;
			}
			return new LabelPlacement(candidate.board.getInternalState().mapPos, candidate.board.getInternalState().rotationDeg);
		}

		if (baseElement instanceof BillBoard.BasePoint) {
			BillBoard.BasePoint basePoint = (BillBoard.BasePoint) baseElement;
			if (candidateId > 0) {
				return null;
			}
			return new LabelPlacement(basePoint.mapPosInternal, candidate.board.getInternalState().rotationDeg);
		} else if (baseElement instanceof BillBoard.BaseLine) {
			BillBoard.BaseLine baseLine = (BillBoard.BaseLine) baseElement;

			// Clipping and sampling are redone on every call, and candidateId picks from the
			// sampled list, so ids 0 to 15 walk up to the first sixteen samples.
			List<List<Line.EdgeInfo>> polylines = clipPolyline(baseLine.mapPosesInternal);

			List<LabelPlacement> positions = sampleLabelPositions(polylines, candidate);

			if (candidateId >= positions.size()) {
				return null;
			}

			return positions.get(candidateId);
		}

		// Other cases
		return null;
	}

	private MapPos[] computeCorners(LabelPlacement placement, BoardCandidate candidate) {
		BillBoardStyle style = candidate.style;
		BillBoard.BillBoardInternalState state = candidate.board.getInternalState();

		double[] rotationMatrix = new double[16];

		// check orientation mode
		switch (style.orientation) {
		// Orientation 0 combines a z rotation by placement plus camera rotation with an x rotation
		// by camera tilt. Orientation 1 uses that z rotation alone, and 2 uses the placement
		// rotation only.
		case 0:
			// Faces the camera: rotation and tilt
			double[] zRotationMatrix = new double[16];
			Matrix.setRotationM(zRotationMatrix, 0.0, 0.0, 1.0, -(placement.rotation + camera.rotationDeg));
			double[] tiltMatrix = new double[16];
			Matrix.setRotationM(tiltMatrix, 1.0, 0.0, 0.0, -camera.tiltDeg);
			Matrix.concatenateM(rotationMatrix, 0, zRotationMatrix, tiltMatrix);
			break;
		case 1:
			// Follows camera rotation only
			Matrix.setRotationM(rotationMatrix, 0.0, 0.0, 1.0, -(placement.rotation + camera.rotationDeg));
			break;
		case 2:
			// Lies on the ground
			Matrix.setRotationM(rotationMatrix, 0.0, 0.0, 1.0, -placement.rotation);
			break;
		default:
			break;
		}

		MapPos drawPos = placement.pos;
		double[] translationMatrix = new double[16];
		// The chain is: translate to the map position and 3D offset, rotate, shift by anchor and
		// 2D offset, then scale to texture size. Dividing pixel sizes by zoomPow2 gives map units,
		// so a 64-pixel texture at zoomPow2 32 spans 2 units.
		Matrix.setTranslateM(translationMatrix, drawPos.x, drawPos.y, style.offset3DZ);
		double[] currentVertexTransform = new double[16];
		Matrix.setTranslateM(currentVertexTransform, (style.anchorX * state.getTextureWidth() * 0.5f + style.offset2DX) / camera.zoomPow2,
				(style.anchorY * state.getTextureHeight() * 0.5f + style.offset2DY) / camera.zoomPow2, 0);
		double[] scaleMatrix = new double[16];
		Matrix.setScaleM(scaleMatrix, state.getTextureWidth() / camera.zoomPow2, state.getTextureHeight() / camera.zoomPow2, 1.0f);

		double[] modelViewMatrix = new double[16];
		Matrix.concatenateM(modelViewMatrix, 0, camera.modelviewMatrix, translationMatrix, rotationMatrix, currentVertexTransform, scaleMatrix);

		float[] modelViewGLMatrix = new float[16];
		Matrix.doubleToFloatM(modelViewGLMatrix, 0, modelViewMatrix, 0);
		float[] modelViewProjMatrix = new float[16];
		Matrix.multiplyMM(modelViewProjMatrix, 0, camera.projectionMatrix, 0, modelViewGLMatrix, 0);

		MapPos corners[] = new MapPos[4];
		for (int i = 0; i < 4; i++) {
			// Unit-square corners are generated in the order (-0.5,-0.5), (0.5,-0.5), (0.5,0.5),
			// (-0.5,0.5), going round the quad so they form a polygon for the screen test.
			float[] vec = { (((i == 1) || (i == 2)) ? 0.5f : -0.5f), ((i < 2) ? -0.5f : 0.5f), 0, 1 };
			float[] transVec = new float[4];
			Matrix.multiplyMV(transVec, 0, modelViewProjMatrix, 0, vec, 0);
			// w is clamped to at least 0.25, which avoids dividing by zero or by a negative w near
			// or behind the camera. Such a corner is scaled by at most 4.
			if (transVec[3] < 0.25f) {
				transVec[3] = 0.25f;
			}
			corners[i] = new MapPos(transVec[0] / transVec[3], transVec[1] / transVec[3]);
		}

		return corners;
	}

	private List<List<Line.EdgeInfo>> clipPolyline(List<MapPos> mapPoses) {
		List<List<Line.EdgeInfo>> strips = new ArrayList<List<Line.EdgeInfo>>();

		List<Line.EdgeInfo> strip = null;

		// Each segment is clipped in 3D with z set to 0, and segments that clipLine rejects are
		// dropped.
		for (int i = 1; i < mapPoses.size(); i++) {
			double[] pos1 = { mapPoses.get(i - 1).x, mapPoses.get(i - 1).y, 0 };
			double[] pos2 = { mapPoses.get(i).x, mapPoses.get(i).y, 0 };

			// clipLine updates the end points to the clipped segment
			if (camera.frustum.clipLine(pos1, pos2, 0)) {
				// generate an edgeinfo and split strips
				Line.EdgeInfo edgeInfo = new Line.EdgeInfo(new MapPos(pos1[0], pos1[1]), new MapPos(pos2[0], pos2[1]));
				if (strip != null) {
					Line.EdgeInfo lastEdge = strip.get(strip.size() - 1);
					// If the previous clipped end does not meet this clipped start, as when the
					// line leaves the view and comes back, the current strip is closed and a new
					// one begins.
					if (lastEdge.mapPosX2 != edgeInfo.mapPosX1 || lastEdge.mapPosY2 != edgeInfo.mapPosY1) {
						strips.add(strip);
						strip = null;
					}
				}
				if (strip == null) {
					strip = new ArrayList<Line.EdgeInfo>();
				}
				strip.add(edgeInfo);
			}
		}
		if (strip != null) {
			strips.add(strip);
		}

		return strips;
	}

	private List<LabelPlacement> sampleLabelPositions(List<List<Line.EdgeInfo>> polylines, BoardCandidate candidate) {
		List<LabelPlacement> ret = new ArrayList<LabelPlacement>();
		// Label length in map units, derived from the texture width as in computeCorners.
		float labelLen = candidate.board.getInternalState().getTextureWidth() / camera.zoomPow2;
		// find line center
		int numEdges = 0;
		for (List<Line.EdgeInfo> strip : polylines) {
			// label position at centre point
			if (strip.size() > 0 && ++numEdges <= MAX_ITERATION_TESTS) {
				// Because of the short-circuit, numEdges counts the centre test only for non-empty
				// strips. The middle edge is index 2 of 5, and its midpoint becomes a candidate
				// only if that one edge is at least as long as the label.
				Line.EdgeInfo edge = strip.get(strip.size() / 2);
				double mapx = edge.mapPosX1;
				double mapy = edge.mapPosY1;
				double dx = edge.mapPosX2 - edge.mapPosX1;
				double dy = edge.mapPosY2 - edge.mapPosY1;
				double length = Math.sqrt(dx * dx + dy * dy);
				// Label length should be less than length of line
				if (length >= labelLen) {
					MapPos pos = new MapPos(mapx + (edge.mapPosX2 - mapx) * 0.5, mapy + (edge.mapPosY2 - mapy) * 0.5);
					ret.add(new LabelPlacement(pos, edge.rotationDeg + 90));
				}
			}

			// label positions along the line
			if (strip.size() > 1) {
				float avgAngle = strip.get(0).rotationDeg;
				double runStartX = strip.get(0).mapPosX1, runStartY = strip.get(0).mapPosY1;
				// Starting at Double.MIN_VALUE instead of zero keeps the weighted average below
				// from dividing by zero on a zero-length edge.
				double runLength = Double.MIN_VALUE;
				for (int j = 0; j < strip.size(); j++) {
					if (++numEdges > MAX_ITERATION_TESTS) {
						return ret;
					}
					Line.EdgeInfo edge = strip.get(j);
					// see if position has "deviated" too much
					float diffAngle = (avgAngle - edge.rotationDeg + 360) % 360;
					// The modulo keeps the difference in the 0 to 360 range. For example, average
					// 10 and edge 20 give 350, which starts a new run, while edge 13 gives 357 and
					// stays in the run.
					if (diffAngle > MAX_LINESTRIP_ANGLE && diffAngle < 360 - MAX_LINESTRIP_ANGLE) {
						// start sequence at this point
						avgAngle = edge.rotationDeg;
						runStartX = edge.mapPosX1;
						runStartY = edge.mapPosY1;
						runLength = Double.MIN_VALUE;
					}
					double dx = edge.mapPosX2 - edge.mapPosX1;
					double dy = edge.mapPosY2 - edge.mapPosY1;
					double edgeLength = Math.sqrt(dx * dx + dy * dy);

					runLength += edgeLength;
					// Length-weighted mean of the edge angles in the current run.
					avgAngle = (float) ((avgAngle * (runLength - edgeLength) + edge.rotationDeg * edgeLength) / runLength);

					// If current pos far enough from start, then create a labelPlacement
					if (runLength >= labelLen) {
						// Once the run is long enough, each further edge adds a candidate halfway
						// between the run start and that edge's end, so one long run can yield
						// several candidates.
						MapPos pos = new MapPos(runStartX + (edge.mapPosX2 - runStartX) * 0.5, runStartY + (edge.mapPosY2 - runStartY) * 0.5);
						ret.add(new LabelPlacement(pos, edge.rotationDeg + 90));
					}
				}
			}
		}

		return ret;
	}

	private static class BoardCandidate {
		/**
		 * Overwritten for each placement tried.
		 */
		MapPos[] corners;

		BillBoard board;
		/**
		 * Null when the board has no active style, which makes both add and fitAndAdd reject it.
		 */
		BillBoardStyle style;

		BoardCandidate(BillBoard board) {
			this.board = board;
			this.style = (BillBoardStyle) board.getInternalState().activeStyle;
		}
	}

	private static class LabelPlacement {
		/**
		 * Map position and rotation in degrees, later handed to updateInternalPlacement.
		 */
		final MapPos pos;
		final float rotation;

		LabelPlacement(MapPos pos, float rot) {
			this.pos = pos;
			this.rotation = rot;
		}
	}
}

/*
 * Decides where labels may go on screen for one culling pass so that they do not overlap. Each
 * accepted label's four projected corners, in normalized device coordinates from -1 to 1, are
 * stored in a quadtree under their envelope, and later labels are tested against that set; two
 * labels may share space only if both styles allow overlap. add tests a label at its current
 * position, while fitAndAdd walks candidate positions and moves the label to the first free one.
 * Because stored labels block later ones, the order of calls sets precedence.
 */
package com.renvinor.renderers;

import com.renvinor.components.CameraState;
import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.geometry.Line;
import com.renvinor.geometry.Text;
import com.renvinor.style.TextStyle;
import com.renvinor.utils.GeomUtils;
import com.renvinor.utils.Matrix;
import com.renvinor.utils.Quadtree;

import java.util.ArrayList;
import java.util.List;

/**
 * Placement creator for overlapping text
 */
public class TextPlacementGenerator {
    private final CameraState camera;

    /**
     * A candidate anchor in map coordinates with its rotation in degrees.
     */
    private static class LabelPosition {
        public final MapPos position;
        public final float rotation;

        public LabelPosition(MapPos position, float rotation) {
            this.position = position;
            this.rotation = rotation;
        }
    }

    /**
     * A stored label; style is read once from the text's active style and may be null, which add
     * and fitAndAdd reject.
     */
    private static class PlacedText {
        Text text;
        TextStyle style;
        MapPos[] bounds;

        PlacedText(Text text) {
            this.text = text;
            this.style = (TextStyle) text.getInternalState().activeStyle;
        }
    }
    private final Quadtree<PlacedText> quadtree = new Quadtree<PlacedText>(1.0);

    /**
     * Caps how many edges sampleLabelPositions examines for one line, counting each group's middle
     * edge and each walked edge.
     */
    private static final int MAX_ITERATION_TESTS = 100;
    /**
     * Caps how many candidates fitAndAdd tries per label.
     */
    private static final int MAX_ITERATIONS = 16;
    /**
     * Largest turn, in degrees, between an edge and the run's average direction before
     * sampleLabelPositions starts a new run.
     */
    private static final float MAX_LINESTRIP_ANGLE = 5.0f;

    /**
     * The viewport as a square in the same normalized device coordinates that computeLabelCorners
     * returns.
     */
    private static MapPos[] SCREEN_BOUNDS = { new MapPos(-1, -1), new MapPos(-1, 1), new MapPos(1, 1), new MapPos(1, -1) };

    public TextPlacementGenerator(CameraState camera) {
        this.camera = camera;
    }

    public void clear() {
        quadtree.clear();
    }

    /**
     * Returns false and stores nothing when the style is null, when the corners miss the screen
     * square entirely, or when a stored label returned by the envelope query blocks it. Only the
     * screen test compares polygons; collisions use the query result alone.
     */
    public boolean add(Text text) {
        PlacedText placedText = new PlacedText(text);
        if (placedText.style == null) {
            return false;
        }
        placedText.bounds = computeLabelCorners(new LabelPosition(text.getInternalState().mapPos, text.getInternalState().rotationDeg), placedText);
        if (!GeomUtils.polygonsIntersect(SCREEN_BOUNDS, placedText.bounds)) {
            return false;
        }

        Envelope textEnvelope = new Envelope(placedText.bounds);
        for (PlacedText textCollision : quadtree.query(textEnvelope)) {
            if (!placedText.style.allowOverlap || !textCollision.style.allowOverlap) {
                return false;
            }
        }

        quadtree.insert(textEnvelope, placedText);
        return true;
    }

    /**
     * Unlike add, this moves the text, calling updateInternalPlacement with the first candidate
     * that no stored label blocks. It returns false with nothing stored after MAX_ITERATIONS
     * candidates or when getCandidatePlacement returns null.
     */
    public boolean fitAndAdd(Text text) {
        PlacedText placedText = new PlacedText(text);
        if (placedText.style == null) {
            return false;
        }

        for (int i = 0; i < MAX_ITERATIONS; i++) {
            LabelPosition candidatePos = getCandidatePlacement(placedText, i);
            if (candidatePos == null) {
                break;
            }

            placedText.bounds = computeLabelCorners(candidatePos, placedText);
            Envelope textEnvelope = new Envelope(placedText.bounds);
            boolean discard = false;
            for (PlacedText textCollision : quadtree.query(textEnvelope)) {
                if (!placedText.style.allowOverlap || !textCollision.style.allowOverlap) {
                    discard = true;
                    break;
                }
            }
            if (discard) {
                continue;
            }

            text.updateInternalPlacement(candidatePos.position, candidatePos.rotation);
            quadtree.insert(textEnvelope, placedText);
            return true;
        }

        return false;
    }

    /**
     * Returns the iter-th candidate or null when there is none. A text without a base element, or
     * on a point, has one candidate: its current position or the point. For a line, the visible
     * pieces are split and sampled again on each call and iter indexes that list; any other base
     * element has none.
     */
    private LabelPosition getCandidatePlacement(PlacedText placedText, int iter) {
        Text.BaseElement baseElement = placedText.text.getBaseElement();
        if (baseElement == null) {
            if (iter > 0) {
                return null;
            }
            return new LabelPosition(placedText.text.getInternalState().mapPos, placedText.text.getInternalState().rotationDeg);
        }
        if (baseElement instanceof Text.BasePoint) {
            Text.BasePoint basePoint = (Text.BasePoint) baseElement;
            if (iter > 0) {
                return null;
            }
            return new LabelPosition(basePoint.mapPosInternal, placedText.text.getInternalState().rotationDeg);
        }
        if (baseElement instanceof Text.BaseLine) {
            Text.BaseLine baseLine = (Text.BaseLine) baseElement;
            List<List<Line.EdgeInfo>> intervals = splitVisibleLines(baseLine.mapPosesInternal);
            List<LabelPosition> labels = sampleLabelPositions(intervals, placedText);
            if (iter >= labels.size()) {
                return null;
            }
            return labels.get(iter);
        }
        return null;
    }

    /**
     * The model matrix is modelview, then translation to the anchor raised by offset3DZ, then
     * rotation, then the anchor and 2D offset shift, then scaling of a unit square to the text
     * size; textWidth, textHeight and the 2D offsets are divided by zoomPow2 first.
     */
    private MapPos[] computeLabelCorners(LabelPosition labelPos, PlacedText placedText) {
        TextStyle style = placedText.style;
        Text.TextInternalState internalState = placedText.text.getInternalState();

        double[] labelRotation = new double[16];
        // Orientation 0 rotates about Z by label plus camera rotation, then by minus the camera
        // tilt about X; 1 uses the Z rotation alone; 2 uses only the label's rotation.
        switch (style.orientation) {
            case 0:
                double[] zRotationMatrix = new double[16];
                Matrix.setRotationM(zRotationMatrix, 0, 0, 1, -(labelPos.rotation + camera.rotationDeg));
                double[] tiltMatrix = new double[16];
                Matrix.setRotationM(tiltMatrix, 1, 0, 0, -camera.tiltDeg);
                Matrix.concatenateM(labelRotation, 0, zRotationMatrix, tiltMatrix);
                break;
            case 1:
                Matrix.setRotationM(labelRotation, 0, 0, 1, -(labelPos.rotation + camera.rotationDeg));
                break;
            case 2:
                Matrix.setRotationM(labelRotation, 0, 0, 1, -labelPos.rotation);
                break;
        }

        MapPos mapPos = labelPos.position;
        double[] labelTranslation = new double[16];
        Matrix.setTranslateM(labelTranslation, mapPos.x, mapPos.y, style.offset3DZ);
        double[] labelOffset = new double[16];
        // Anchors are in half sizes: anchorX 1 with textWidth 100 shifts the box by 50 before
        // offset2DX is added.
        Matrix.setTranslateM(labelOffset,
                (style.anchorX * internalState.textWidth * 0.5f + style.offset2DX) / camera.zoomPow2,
                (style.anchorY * internalState.textHeight * 0.5f + style.offset2DY) / camera.zoomPow2,
                0
        );
        double[] labelScale = new double[16];
        Matrix.setScaleM(labelScale,
                internalState.textWidth / camera.zoomPow2,
                internalState.textHeight / camera.zoomPow2,
                1
        );

        double[] rawLabelMatrix = new double[16];
        Matrix.concatenateM(rawLabelMatrix, 0,
                camera.modelviewMatrix,
                labelTranslation,
                labelRotation,
                labelOffset,
                labelScale
        );
        float[] labelMatrix = new float[16];
        Matrix.doubleToFloatM(labelMatrix, 0, rawLabelMatrix, 0);

        float[] mvpMatrix = new float[16];
        Matrix.multiplyMM(mvpMatrix, 0, camera.projectionMatrix, 0, labelMatrix, 0);

        MapPos[] corners = new MapPos[4];
        for (int i = 0; i < 4; i++) {
            float[] screenPos = new float[4];

            float x = 0, y = 0;
            // Corners run (-0.5,-0.5), (0.5,-0.5), (0.5,0.5), (-0.5,0.5), an ordered ring around
            // the unit square.
            if (i == 1 || i == 2) {
                x = 0.5f;
            } else {
                x = -0.5f;
            }
            if (i >= 2) {
                y = 0.5f;
            } else {
                y = -0.5f;
            }
            float[] coord = new float[] { x, y, 0, 1 };
            Matrix.multiplyMV(screenPos, 0, mvpMatrix, 0, coord, 0);

            // Clamp to avoid large label bounds
            if (screenPos[3] < 0.25f) {
                // With w at 0.1 the divide would magnify by 10; the clamp caps it at 4 and gives
                // corners with w at or below zero a positive divisor.
                screenPos[3] = 0.25f;
            }

            // Finally convert to screen coordinates and return result
            corners[i] = new MapPos(screenPos[0] / screenPos[3], screenPos[1] / screenPos[3]);
        }
        return corners;
    }

    /**
     * Chains the frustum-clipped segments into groups of edges that meet end to start. A segment
     * dropped by the clip, or a piece whose start differs from the previous end, starts a new
     * group: for points A B C D with B to C outside, the groups are [AB] and [CD]. Fewer than two
     * points give no groups.
     */
    private List<List<Line.EdgeInfo>> splitVisibleLines(List<MapPos> mapPoses) {
        List<List<Line.EdgeInfo>> groups = new ArrayList<List<Line.EdgeInfo>>();
        List<Line.EdgeInfo> group = null;

        for (int i = 1; i < mapPoses.size(); i++) {
            double[] p1 = new double[] { mapPoses.get(i - 1).x, mapPoses.get(i - 1).y, 0 };
            double[] p2 = new double[] { mapPoses.get(i).x, mapPoses.get(i).y, 0 };
            if (!camera.frustum.clipLine(p1, p2, 0)) {
                continue;
            }

            // Built from p1 and p2 as they stand after clipLine.
            Line.EdgeInfo edge = new Line.EdgeInfo(new MapPos(p1[0], p1[1]), new MapPos(p2[0], p2[1]));
            if (group != null) {
                Line.EdgeInfo lastEdge = group.get(group.size() - 1);
                // A group grows only when the coordinates match exactly.
                if (lastEdge.mapPosX2 != edge.mapPosX1 || lastEdge.mapPosY2 != edge.mapPosY1) {
                    groups.add(group);
                    group = null;
                }
            }
            if (group == null) {
                group = new ArrayList<Line.EdgeInfo>();
            }
            group.add(edge);
        }
        if (group != null) {
            groups.add(group);
        }
        return groups;
    }

    /**
     * For each group, the first candidate is the midpoint of its middle edge; points along runs of
     * nearly straight edges follow. A point is kept only when its edge or run is at least the
     * text's width in map units, and it takes its edge's rotation plus 90 degrees.
     */
    private List<LabelPosition> sampleLabelPositions(List<List<Line.EdgeInfo>> groups, PlacedText placedText) {
        float minLength = placedText.text.getInternalState().textWidth / camera.zoomPow2;

        List<LabelPosition> labelPositions = new ArrayList<LabelPosition>();
        int count = 0;

        for (List<Line.EdgeInfo> group : groups) {
            // Place label at the middle of the ray
            if (group.size() > 0) {
                count++;
                // Ends all sampling once more than MAX_ITERATION_TESTS edges are counted.
                if (count > MAX_ITERATION_TESTS) {
                    break;
                }

                Line.EdgeInfo cEdge = group.get(group.size() / 2);
                double cx = cEdge.mapPosX1;
                double cy = cEdge.mapPosY1;
                double dx = cEdge.mapPosX2 - cEdge.mapPosX1;
                double dy = cEdge.mapPosY2 - cEdge.mapPosY1;

                double edgeLength = Math.sqrt(dx * dx + dy * dy);
                if (edgeLength >= minLength) {
                    labelPositions.add(new LabelPosition(new MapPos(cx + (cEdge.mapPosX2 - cx) * 0.5, cy + (cEdge.mapPosY2 - cy) * 0.5), cEdge.rotationDeg + 90));
                }
            }

            // Place labels at intervals along the group edges
            if (group.size() > 1) {
                // Starting at Double.MIN_VALUE keeps the weight finite for a zero-length first
                // edge: 0 / MIN_VALUE is 0, where 0 / 0 would be NaN.
                double totalLength = Double.MIN_VALUE;
                float avgRotation = group.get(0).rotationDeg;
                double mx = group.get(0).mapPosX1;
                double my = group.get(0).mapPosY1;

                for (Line.EdgeInfo cEdge : group) {
                    count++;
                    if (count > MAX_ITERATION_TESTS) {
                        break;
                    }

                    float dRotation = (avgRotation - cEdge.rotationDeg + 360) % 360;
                    // A turn of more than MAX_LINESTRIP_ANGLE either way restarts the run here:
                    // average 10 and edge 358 give 12 and restart, average 2 and edge 358 give 4
                    // and continue.
                    if (dRotation > MAX_LINESTRIP_ANGLE && dRotation < 360 - MAX_LINESTRIP_ANGLE) {
                        avgRotation = cEdge.rotationDeg;
                        mx = cEdge.mapPosX1;
                        my = cEdge.mapPosY1;
                        totalLength = Double.MIN_VALUE;
                    }
		
                    double dx = cEdge.mapPosX2 - cEdge.mapPosX1;
                    double dy = cEdge.mapPosY2 - cEdge.mapPosY1;
                    double distance = Math.sqrt(dx * dx + dy * dy);

                    totalLength += distance;
                    // The edge pulls the average along the shorter way round, so 350 and 10 average
                    // to about 0, not 180; the average stays in 0..360.
                    double pull = (((cEdge.rotationDeg - avgRotation + 540) % 360) - 180) * distance / totalLength;
                    // A 10-unit run at 0 degrees plus a 10-unit edge at 4 gives totalLength 20,
                    // pull 4 * 10 / 20 = 2, and an average of 2.
                    avgRotation = (float)((avgRotation + pull + 360) % 360);
                    if (totalLength >= minLength) {
                        // The midpoint from the run's start to this edge's end moves forward as
                        // the run grows, and each later edge of a long enough run adds one.
                        labelPositions.add(new LabelPosition(new MapPos(mx + (cEdge.mapPosX2 - mx) * 0.5, my + (cEdge.mapPosY2 - my) * 0.5), cEdge.rotationDeg + 90));
                    }
                }

                // The earlier break left only the edge loop, so the cap is checked again to stop
                // the group loop too.
                if (count > MAX_ITERATION_TESTS) {
                    break;
                }
            }
        }
        return labelPositions;
    }
}

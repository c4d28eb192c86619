/*
 * Checks how lines, points and markers derive internal positions, label positions, per-edge data
 * and envelopes, and the containment, intersection and sizing rules of Envelope. With bounds 0 to
 * 100, each projected unit becomes 10000 internal units measured from the centre 50, so p(10, 20)
 * lands at (-400000, -300000).
 */
package com.renvinor.base;

import static org.junit.Assert.*;

import com.renvinor.components.Bounds;
import com.renvinor.components.EdgeInfo;
import com.renvinor.components.Envelope;
import com.renvinor.components.ImmutableMapPos;
import com.renvinor.components.MapPos;
import com.renvinor.geometry.Line;
import com.renvinor.geometry.Marker;
import com.renvinor.geometry.Point;
import com.renvinor.geometry.VectorElement;
import com.renvinor.projections.Projection;
import com.renvinor.style.LineStyle;
import com.renvinor.style.MarkerStyle;
import com.renvinor.style.PointStyle;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeometryTest {
	// internal = (projected - 50) * 10000
	final Projection proj = new Projection("EPSG:3857", new Bounds(0, 100, 100, 0));

	static ImmutableMapPos p(double x, double y) {
		return new ImmutableMapPos(x, y);
	}

	/**
	 * Builds a line with null style and other arguments, so only its geometry is under test.
	 */
	static Line line(ImmutableMapPos... poses) {
		return new Line(Arrays.asList(poses), null, (LineStyle) null, null);
	}

	@Test
	public void lineLabelEdgesAndEnvelope() {
		// In internal units the points are (-500000, -500000), (-400000, -500000), (-400000,
		// -300000) and (-100000, 100000).
		Line even = line(p(0, 0), p(10, 0), p(10, 20), p(40, 60));
		even.calculateInternalPos(proj);
		// With four points, the label sits at the midpoint of the middle edge, halfway between the
		// second and third points.
		ProjectionTest.assertPos(-400000, -400000, even.getLabelMapPos());
		List<EdgeInfo> edges = even.getEdgeInfo();
		assertEquals(4, edges.size());
		// Consecutive edges share the same position object, not just an equal one.
		for (int i = 0; i < 2; i++) {
			assertSame(edges.get(i).endPointMapPos, edges.get(i + 1).pointMapPos);
		}
		// The first edge runs east and reports -90; the second runs north and reports 0.
		assertEquals(-90, edges.get(0).rotation, 1e-3);
		ProjectionTest.assertPos(-450000, -500000, edges.get(0).lineMapPos);
		assertEquals(0, edges.get(1).rotation, 1e-3);
		assertEquals(200000, edges.get(1).length, 0.5);
		// The third edge spans 300000 across and 400000 up, so its length is 500000.
		assertEquals(500000, edges.get(2).length, 0.5);
		// The last point gets an entry of its own with no end, no midpoint, and zero rotation and
		// length, so there are as many entries as points.
		EdgeInfo last = edges.get(3);
		ProjectionTest.assertPos(-100000, 100000, last.pointMapPos);
		assertNull(last.endPointMapPos);
		assertNull(last.lineMapPos);
		assertEquals(0, last.rotation, 0);
		assertEquals(0, last.length, 0);
		// The envelope is the bounding box of all four internal points.
		com.vividsolutions.jts.geom.Envelope env = even.getEnvelope();
		assertEquals(-500000, env.getMinX(), 0.5);
		assertEquals(-100000, env.getMaxX(), 0.5);
		assertEquals(-500000, env.getMinY(), 0.5);
		assertEquals(100000, env.getMaxY(), 0.5);

		Line odd = line(p(0, 0), p(10, 0), p(10, 20));
		odd.calculateInternalPos(proj);
		// Calculating a second time must not add edges, so the count stays at three.
		odd.calculateInternalPos(proj);
		// With an odd number of points, the label is the middle point itself.
		ProjectionTest.assertPos(-400000, -500000, odd.getLabelMapPos());
		assertEquals(3, odd.getEdgeInfo().size());
		// A line needs more than one point.
		assertThrows(RuntimeException.class, () -> line(p(1, 1)));
	}

	@Test
	public void pointAndMarkerProjectToPointEnvelope() {
		Point point = new Point(p(20, 70), null, (PointStyle) null, null);
		Marker marker = new Marker(p(20, 70), null, (MarkerStyle) null, null);
		point.calculateInternalPos(proj);
		marker.calculateInternalPos(proj);
		ProjectionTest.assertPos(-300000, 200000, point.getMapPos());
		ProjectionTest.assertPos(-300000, 200000, marker.getMapPos());
		// A single position gives an envelope of zero size at that position.
		for (VectorElement e : new VectorElement[] { point, marker }) {
			assertEquals(-300000, e.getEnvelope().getMinX(), 0.5);
			assertEquals(200000, e.getEnvelope().getMaxY(), 0.5);
			assertEquals(0, e.getEnvelope().getWidth(), 0);
			assertEquals(0, e.getEnvelope().getHeight(), 0);
		}
	}

	@Test
	public void envelopeRules() {
		Envelope e = new Envelope(0, 0, 10, 10);
		assertTrue(e.contains(new Envelope(0, 0, 10, 10)));
		// Moving any one side outward by one unit breaks containment.
		for (Envelope out : new Envelope[] { new Envelope(-1, 0, 10, 10), new Envelope(0, -1, 10, 10),
				new Envelope(0, 0, 11, 10), new Envelope(0, 0, 10, 11) }) {
			assertFalse(e.contains(out));
		}
		// Touching at a corner counts as intersecting, while the half-unit gaps below do not.
		assertTrue(e.intersects(new Envelope(10, 10, 20, 20)));
		assertTrue(e.intersects(new Envelope(-5, -5, 0, 0)));
		for (Envelope gap : new Envelope[] { new Envelope(-5, 0, -0.5f, 10), new Envelope(10.5f, 0, 15, 10),
				new Envelope(0, -5, 10, -0.5f), new Envelope(0, 10.5f, 10, 15) }) {
			assertFalse(e.intersects(gap));
		}
		// Width 10 grows to 16 around its centre 5, giving -3 to 13; height 10 already meets 4 and
		// stays.
		e.setMinSize(16, 4);
		assertEnv(-3, 0, 13, 10, e);
		// An envelope built from positions is their bounding box, whatever their order.
		assertEnv(-1, -2, 3, 5, new Envelope(new MapPos[] { new MapPos(3, -2), new MapPos(-1, 5), new MapPos(2, 1) }));
	}

	static void assertEnv(float minX, float minY, float maxX, float maxY, Envelope e) {
		assertArrayEquals(new float[] { minX, minY, maxX, maxY },
				new float[] { e.getMinX(), e.getMinY(), e.getMaxX(), e.getMaxY() }, 1e-4f);
	}
}

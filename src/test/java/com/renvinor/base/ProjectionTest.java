/*
 * Checks that a Mercator projection made from its EPSG name and one made from a parameter list
 * give the same results. It also checks round trips to and from WGS84 and the mapping between
 * projected and internal coordinates.
 */
package com.renvinor.base;

import static org.junit.Assert.assertEquals;

import com.renvinor.components.Bounds;
import com.renvinor.components.ImmutableMapPos;
import com.renvinor.components.MapPos;
import com.renvinor.projections.Projection;
import com.renvinor.testutil.TestMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProjectionTest {
	/**
	 * Spherical Mercator given as a parameter list; it must behave exactly like the EPSG:3857
	 * name.
	 */
	static final String[] SPEC = { "+proj=merc", "+a=6378137", "+b=6378137", "+lat_ts=0.0", "+lon_0=0.0",
			"+x_0=0.0", "+y_0=0", "+k=1.0", "+units=m", "+nadgrids=@null", "+no_defs" };

	@Test
	public void wgs84RoundTripByNameAndSpec() {
		for (Projection p : new Projection[] { new Projection("EPSG:3857", TestMap.MERCATOR_BOUNDS),
				new Projection(SPEC, TestMap.MERCATOR_BOUNDS) }) {
			// Longitude 90 is a quarter of the Mercator world width, about 10018754 metres.
			MapPos m = p.fromWgs84(90, 60);
			assertEquals(10018754.17, m.x, 2);
			assertEquals(8399737.89, m.y, 2);
			for (double[] ll : new double[][] { { 24.75, 59.43 }, { -74.0, -40.7 } }) {
				MapPos proj = p.fromWgs84(ll[0], ll[1]);
				MapPos back = p.toWgs84(proj.x, proj.y);
				assertEquals(ll[0], back.x, 1e-4);
				assertEquals(ll[1], back.y, 1e-4);
			}
		}
	}

	@Test
	public void internalCoordinatesScaleAndMatrix() {
		Projection p = new Projection("EPSG:3857", TestMap.MERCATOR_BOUNDS);
		Bounds b = TestMap.MERCATOR_BOUNDS;
		assertPos(0, 0, p.toInternal(0, 0));
		// The bounds map onto internal coordinates from -500000 to 500000, with the top left
		// corner at (-500000, 500000).
		assertPos(-500000, 500000, p.toInternal(b.left, b.top));
		assertPos(500000, -500000, p.toInternal(b.right, b.bottom));
		MapPos sixty = p.fromWgs84(10, 60);
		// The scale at latitude 60 is 1 / cos 60 = 2.
		assertEquals(2, p.pointScale(sixty.x, sixty.y), 1e-4);
		Projection q = new Projection("EPSG:3857", new Bounds(0, 100, 100, 0));
		// With bounds 0 to 100, internal 250000 gives 250000 / 10000 + 50 = 75, and -125000 gives
		// 37.5.
		MapPos f = q.fromInternal(250000, -125000);
		assertEquals(75, f.x, 1e-3);
		assertEquals(37.5, f.y, 1e-3);
		assertPos(250000, -125000, q.toInternal(f.x, f.y));
		// The matrix is column-major, so entries 12 and 13 hold the translation to the internal
		// position of (75, 37.5).
		double[] m = q.internalTransformationMatrix(75, 37.5, 0);
		assertEquals(250000, m[12], 0.5);
		assertEquals(-125000, m[13], 0.5);
		assertEquals(1, m[15], 0);
	}

	static void assertPos(double x, double y, ImmutableMapPos pos) {
		assertEquals(x, pos.x, 0.5);
		assertEquals(y, pos.y, 0.5);
	}
}

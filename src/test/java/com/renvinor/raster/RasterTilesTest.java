/*
 * Tests the whole raster path: loadTile fetches, decoding, texture upload, the visible tile list
 * and drawing. The helpers base, start and loadAll are shared with RasterCullTest, and start sets
 * zoom and tilt before startMapping. Other tests cover drawing a parent tile while zooming in, a
 * second map served from the persistent cache, an undecodable tile being fetched again, and
 * fade-in alpha.
 */
package com.renvinor.raster;

import static com.renvinor.testutil.TestMap.waitUntil;
import static org.junit.Assert.*;

import com.renvinor.components.MapPos;
import com.renvinor.rasterlayers.RasterLayer.TileDrawData;
import com.renvinor.testutil.TestMap;
import com.renvinor.testutil.TestMap.TileLayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class RasterTilesTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	static TileLayer base(TestMap m) {
		// Throws ClassCastException if the base layer is not a TileLayer.
		return (TileLayer) m.components.layers.getBaseLayer();
	}

	static TestMap start(TestMap m, float zoom, float tilt) {
		m.surface(480, 800);
		m.renderer.setZoom(zoom);
		m.renderer.setTilt(tilt);
		m.mapView.startMapping();
		return m;
	}

	// Plays frames until every listed tile has a texture.
	static void loadAll(TestMap m) throws InterruptedException {
		// Each poll plays one frame, because textures only get uploaded while frames are drawn. An
		// empty list keeps the loop waiting, and after 20 s it fails.
		waitUntil(() -> {
			m.frame();
			List<TileDrawData> t = base(m).getVisibleTiles();
			return !t.isEmpty() && t.stream().allMatch(d -> m.components.textureMemoryCache.getWithoutMod(d.tileId) != 0);
		}, 20000);
	}

	@Test
	public void fetchesDecodesListsTilesThenDrawsParentWhileZoomingIn() throws Exception {
		// Highest zoom loadTile serves. It is held in an array so both the anonymous layer and the
		// test body can change it.
		int[] max = { 24 };
		TestMap m = new TestMap();
		TileLayer l = new TileLayer(m.projection) {
			public byte[] loadTile(int z, int x, int y) {
				return z > max[0] ? null : super.loadTile(z, x, y);
			}
		};
		m.components.layers.setBaseLayer(l);
		loadAll(start(m, 3, 90));
		// Each tile key is fetched once.
		assertEquals(new HashSet<>(l.loads).size(), l.loads.size());
		// Only base-level uploads (level argument 0) are counted, and there must be at least one
		// per fetched tile.
		assertTrue(l.loads.size() <= m.fakeGL.calls("glTexImage2D").stream().filter(c -> (Integer) c.args[1] == 0).count());
		List<TileDrawData> tiles = l.getVisibleTiles();
		for (int i = 0; i < 4; i++) {
			// For i = 0..3 this gives the screen corners (0,0), (480,0), (0,800) and (480,800),
			// and each must lie inside some listed tile.
			MapPos p = m.renderer.screenToWorld(i % 2 * 480, i / 2 * 800, 0);
			assertTrue(tiles.stream().anyMatch(d -> d.minX <= p.x && p.x <= d.maxX && d.minY <= p.y && p.y <= d.maxY));
		}
		double ps = tiles.get(0).maxX - tiles.get(0).minX;
		// The zoom of the current tiles in a 1e6-wide world, for example ps = 125000 gives
		// round(log2 8) = 3. Fetches at the next zoom then return null, so those tiles must draw
		// from their parent's texture.
		max[0] = (int) Math.round(Math.log(1e6 / ps) / Math.log(2));
		m.renderer.setZoom(4);
		// Waits until every listed tile is half as wide, that is, one zoom level deeper.
		waitUntil(() -> l.getVisibleTiles().stream().allMatch(d -> d.maxX - d.minX == ps / 2), 10000);
		m.fakeGL.clear();
		m.frame();
		for (TileDrawData d : l.getVisibleTiles()) {
			assertNotEquals(0, m.components.textureMemoryCache.getWithoutMod(d.tileId));
			float[] c = new float[8];
			d.texBuf.duplicate().get(c);
			// c[4] and c[5] are the child's offset within its parent texture. For example, minX =
			// -5e5 + 1.5·ps gives (1.5·ps % ps)/ps = 0.5, and the span c[2] - c[0] must be half
			// the texture.
			assertEquals((d.minX + 5e5) % ps / ps, c[4], 1e-6);
			assertEquals((5e5 - d.maxY) % ps / ps, c[5], 1e-6);
			assertEquals(0.5, c[2] - c[0], 1e-6);
		}
		// One draw call per listed tile.
		assertEquals(l.getVisibleTiles().size(), m.fakeGL.count("glDrawArrays"));
		m.mapView.stopMapping();
	}

	@Test
	public void secondRunServesTilesFromPersistentCache() throws Exception {
		String db = new File(tmp.getRoot(), "tiles.db").getPath();
		TestMap a = new TestMap();
		a.components.options.setPersistentCachePath(db);
		loadAll(start(a, 3, 90));
		a.mapView.stopMapping();
		// Clears the fetch record so the assertion below sees only the second map's fetches.
		a.baseLayer.loads.clear();
		TestMap b = new TestMap();
		b.components.options.setPersistentCachePath(db);
		// same layer (layer ids key the cache and are handed out per process)
		b.components.layers.setBaseLayer(a.baseLayer);
		loadAll(start(b, 3, 90));
		b.mapView.stopMapping();
		// No fetch at all on the second run: every tile came from the database written by the
		// first map.
		assertEquals(Collections.emptyList(), a.baseLayer.loads);
	}

	@Test
	public void undecodableTileIsDroppedAndFetchedAgain() throws Exception {
		AtomicReference<String> bad = new AtomicReference<>();
		TestMap m = new TestMap();
		TileLayer l = new TileLayer(m.projection) {
			public byte[] loadTile(int z, int x, int y) {
				String k = z + "/" + x + "/" + y;
				// compareAndSet lets only the first requested tile get the three garbage bytes,
				// and its key is recorded.
				if (bad.compareAndSet(null, k)) {
					loads.add(k);
					return new byte[] { 1, 2, 3 };
				}
				try { // the others arrive after the decode failure, so later culls happen
					// Other fetches wait up to 5 s for a log entry under the "renvinor" tag; a
					// timeout is swallowed and the tile is served anyway.
					waitUntil(() -> !ShadowLog.getLogsForTag("renvinor").isEmpty(), 5000);
				} catch (Throwable e) {
				}
				return super.loadTile(z, x, y);
			}
		};
		m.components.layers.setBaseLayer(l);
		loadAll(start(m, 3, 90));
		m.mapView.stopMapping();
		// The bad tile is fetched exactly twice, and the next line checks every other key once.
		assertEquals(2, Collections.frequency(l.loads, bad.get()));
		assertEquals(l.loads.size() - 1, new HashSet<>(l.loads).size());
	}

	@Test
	public void newTilesFadeInWhenFadingIsOn() throws Exception {
		TestMap m = new TestMap();
		loadAll(start(m, 2, 90));
		m.components.options.setTileFading(true);
		// The first frame after enabling fading must draw with alpha 0. After a 350 ms sleep, a
		// frame must draw with alpha 1.
		for (float alpha : new float[] { 0, 1 }) {
			m.fakeGL.clear();
			m.frame();
			assertTrue(m.fakeGL.calls("glColor4f").stream().allMatch(c -> (Float) c.args[3] == alpha));
			Thread.sleep(350);
		}
		m.mapView.stopMapping();
	}
}

/*
 * Drives a TestMap through its fake GL surface and checks which raster tiles the cull pass lists
 * and fetches. One test focuses near the western edge with seamless horizontal pan and checks that
 * copies past the world are listed and no tile is fetched twice, then that turning seamless pan
 * off removes those copies. Another compares fetch counts with preloading off and on. The last
 * checks findRendererTile's zoom/x/y lookup for a world point.
 */
package com.renvinor.raster;

import static com.renvinor.raster.RasterTilesTest.loadAll;
import static com.renvinor.raster.RasterTilesTest.start;
import static com.renvinor.testutil.TestMap.waitUntil;
import static org.junit.Assert.*;

import com.renvinor.components.MapPos;
import com.renvinor.rasterlayers.RasterLayer.TileDrawData;
import com.renvinor.renderers.MapTileQuadTreeNode;
import com.renvinor.renderers.RasterCullThread;
import com.renvinor.testutil.TestMap;
import com.renvinor.testutil.TestMap.TileLayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class RasterCullTest {
	/**
	 * True when any listed tile reaches past x = ±500000, the world edges the tiles tests use when
	 * they offset by 5e5.
	 */
	static boolean beyondWorld(TileLayer l) {
		return l.getVisibleTiles().stream().anyMatch(d -> d.minX < -500000 || d.maxX > 500000);
	}

	@Test
	public void seamlessPanCullsTheCopiesBesideTheWorldAndSharesTheirTiles() throws Exception {
		TestMap m = new TestMap().surface(480, 800);
		// Released by the first non-empty tile list, which frees the four tasks blocking the
		// raster pool.
		CountDownLatch culled = new CountDownLatch(1);
		TileLayer l = new TileLayer(m.projection) {
			public void setVisibleTiles(List<TileDrawData> t) {
				super.setVisibleTiles(t);
				// Only the first non-empty pass counts down and waits; later passes go straight
				// through.
				if (!t.isEmpty() && culled.getCount() > 0) {
					culled.countDown();
					try { // holds the next pass while the fetches queued by the first one run
						// Waits up to 1 s for more than four fetches; a timeout is swallowed so it
						// cannot fail the cull thread.
						waitUntil(() -> loads.size() > 4, 1000);
					} catch (Throwable e) {
					}
				}
			}
		};
		m.components.layers.setBaseLayer(l);
		m.components.options.setSeamlessHorizontalPan(true);
		m.renderer.setZoom(1);
		m.renderer.setFocusPoint(-450000, 0);
		for (int i = 0; i < 4; i++) { // a busy pool: the first pass queues all its fetches
			// Each task blocks until the first cull has listed tiles, so all of that pass's
			// fetches are queued behind them before any runs.
			m.components.rasterTaskPool.execute(() -> {
				try {
					culled.await();
				} catch (InterruptedException e) {
				}
			}, 0);
		}
		m.mapView.startMapping();
		loadAll(m);
		assertTrue(beyondWorld(l));
		// Copies of a tile beside the world must share its fetch, so no key appears twice in
		// loads.
		assertEquals(new HashSet<>(l.loads).size(), l.loads.size());
		m.components.options.setSeamlessHorizontalPan(false);
		// Forces a new cull so the seamless option change takes effect.
		m.renderer.layerChanged(l);
		waitUntil(() -> !beyondWorld(l), 10000);
		m.mapView.stopMapping();
	}

	@Test
	public void preloadingFetchesMoreTiles() throws Exception {
		int[] loads = new int[2];
		for (int i = 0; i < 2; i++) {
			TestMap m = new TestMap();
			// Run 0 has preloading off and run 1 has it on; each run uses a fresh map, so their
			// load counts are independent.
			m.components.options.setPreloading(i == 1);
			loadAll(start(m, 3, 45));
			m.mapView.stopMapping();
			loads[i] = m.baseLayer.loads.size();
		}
		assertTrue(loads[0] + " < " + loads[1], loads[0] < loads[1]);
	}

	@Test
	public void findRendererTileAtFixedZoomAndViewResolution() {
		TestMap m = new TestMap().surface(720, 1280);
		m.renderer.setZoom(4);
		MapPos p = new MapPos(100000, 200000);
		MapTileQuadTreeNode t = RasterCullThread.findRendererTile(m.renderer, m.components.options, p, 5);
		assertEquals("5/19/9", t.zoom + "/" + t.x + "/" + t.y);
		// With zoom -1 the lookup falls back to the renderer's zoom, here 4, and the tile must
		// contain p with min bounds inclusive and max bounds exclusive.
		t = RasterCullThread.findRendererTile(m.renderer, m.components.options, p, -1);
		assertEquals(4, t.zoom);
		assertTrue(t.minX <= p.x && p.x < t.maxX && t.minY <= p.y && p.y < t.maxY);
	}
}

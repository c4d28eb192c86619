package com.renvinor.tasks;

import com.renvinor.components.Components;
import com.renvinor.rasterlayers.RasterLayer;
import com.renvinor.renderers.MapTileQuadTreeNode;

/**
 * Fetches the compressed image of a tile, from the persistent cache or else from the layer, into
 * the compressed memory cache, and asks for a new cull so the tile gets decoded.
 */
public class CacheFetchTileTask implements Runnable {
	private final MapTileQuadTreeNode node;
	private final RasterLayer layer;

	public CacheFetchTileTask(MapTileQuadTreeNode node, RasterLayer layer) {
		this.node = node;
		this.layer = layer;
	}

	@Override
	public void run() {
		Components components = layer.getComponents();
		if (components == null) {
			return;
		}
		long tileId = layer.getTileIdOffset() + node.id;
		byte[] data;
		synchronized (components.retrievingTiles) {
			// Another task of this tile (a seamless copy, an earlier pass) fetches or has fetched it
			if (components.retrievingTiles.contains(tileId) || components.compressedMemoryCache.get(tileId) != null) {
				return;
			}
			components.retrievingTiles.add(tileId);
		}
		try {
			data = components.persistentCache.get(tileId);
			if (data == null) {
				data = layer.loadTile(node.zoom, node.x, node.y);
				if (data != null) {
					components.persistentCache.add(tileId, data);
				}
			}
			if (data != null) {
				components.compressedMemoryCache.add(tileId, data);
			}
		} finally {
			components.retrievingTiles.remove(tileId);
		}
		if (data != null) {
			components.mapRenderers.getMapRenderer().layerChanged(layer);
		}
	}
}

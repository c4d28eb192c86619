package com.renvinor.rasterlayers;

import com.renvinor.layers.Layer;
import com.renvinor.projections.Projection;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Layer of raster map tiles. A subclass supplies the compressed image of each tile.
 */
public abstract class RasterLayer extends Layer {

	/**
	 * Area of a tile to draw (internal coordinates), the tile whose texture covers it and the
	 * texture coordinates of that part of the texture.
	 */
	public static class TileDrawData {
		public final double minX, minY, maxX, maxY;
		public final long tileId;
		public final FloatBuffer texBuf;

		public TileDrawData(double minX, double minY, double maxX, double maxY, long tileId, FloatBuffer texBuf) {
			this.minX = minX;
			this.minY = minY;
			this.maxX = maxX;
			this.maxY = maxY;
			this.tileId = tileId;
			this.texBuf = texBuf;
		}
	}

	private volatile List<TileDrawData> visibleTiles = new ArrayList<TileDrawData>();

	public RasterLayer(Projection projection) {
		super(projection);
	}

	/**
	 * Compressed image (PNG or JPEG) of a tile; x grows to the east and y to the south, 2^zoom
	 * tiles on each axis.
	 * @return the image data, or null if there is none
	 */
	public abstract byte[] loadTile(int zoom, int x, int y);

	/**
	 * Added to the tile ids of the quad tree, so tiles of different layers do not share cache
	 * entries.
	 */
	public long getTileIdOffset() {
		return (long) getId() << 52;
	}

	public List<TileDrawData> getVisibleTiles() {
		return visibleTiles;
	}

	public void setVisibleTiles(List<TileDrawData> visibleTiles) {
		this.visibleTiles = visibleTiles;
	}
}

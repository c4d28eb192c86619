package com.renvinor.renderers;

import com.renvinor.components.MapPos;

/**
 * Node of the raster tile quad tree in internal coordinates. Root 0 covers the world
 * (-500000..500000 on both axes); roots -1 and 1 are its copies left and right of it for seamless
 * panning. Children by node type: 0 top left, 1 top right, 2 bottom right, 3 bottom left. Tile x
 * grows to the east and y to the south; the id depends only on zoom, x and y, so the copies share
 * the tiles of the world.
 */
public class MapTileQuadTreeNode {
	public MapTileQuadTreeNode parent;
	public MapTileQuadTreeNode topLeft;
	public MapTileQuadTreeNode topRight;
	public MapTileQuadTreeNode bottomRight;
	public MapTileQuadTreeNode bottomLeft;

	public final int nodeType;
	public final int zoom;
	public final int x;
	public final int y;
	public final long id;

	public final double minX, minY, maxX, maxY;
	public final double centerX, centerY;
	/** Radius of the circle through the corners. */
	public final double radius;
	/** Horizontal distance to the camera, set by the cull thread. */
	public float distance;

	public MapTileQuadTreeNode(int root) {
		this(null, -1, 0, 0, 0, -500000.0 + root * 1000000.0, 500000.0);
	}

	public MapTileQuadTreeNode(MapTileQuadTreeNode parent, int nodeType) {
		this(parent, nodeType, parent.zoom + 1,
				parent.x * 2 + (nodeType == 1 || nodeType == 2 ? 1 : 0),
				parent.y * 2 + (nodeType >= 2 ? 1 : 0),
				nodeType == 1 || nodeType == 2 ? parent.centerX : parent.minX,
				nodeType >= 2 ? parent.centerY : parent.maxY);
	}

	private MapTileQuadTreeNode(MapTileQuadTreeNode parent, int nodeType, int zoom, int x, int y, double minX, double maxY) {
		this.parent = parent;
		this.nodeType = nodeType;
		this.zoom = zoom;
		this.x = x;
		this.y = y;
		// Nodes of the zoom levels above come first: 1 + 4 + ... + 4^(zoom-1) of them.
		this.id = ((1L << (2 * zoom)) - 1) / 3 + ((long) y << zoom) + x;
		double size = 1000000.0 / (1L << zoom);
		this.minX = minX;
		this.maxX = minX + size;
		this.maxY = maxY;
		this.minY = maxY - size;
		this.centerX = minX + size / 2;
		this.centerY = maxY - size / 2;
		this.radius = size * Math.sqrt(0.5);
	}

	/**
	 * @return the node type of the child that contains the point
	 */
	public int getChildFromPoint(MapPos mapPos) {
		if (mapPos.y >= centerY) {
			return mapPos.x < centerX ? 0 : 1;
		}
		return mapPos.x < centerX ? 3 : 2;
	}
}

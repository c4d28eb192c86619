/*
 * Holds every part of one map in one place. Each part receives this object rather than separate
 * references. The caches, pools and tile set are built at field initialisation. Layers, options
 * and renderers are built afterwards in the constructor.
 */
package com.renvinor.components;

import com.renvinor.cache.CompressedMemoryCache;
import com.renvinor.cache.PersistentCache;
import com.renvinor.cache.TextureMemoryCache;
import com.renvinor.layers.Layers;
import com.renvinor.renderers.MapRenderers;
import com.renvinor.tasks.CancelableThreadPool;

import java.util.HashSet;
import java.util.Set;

/**
 * Every vital part of one map: options, constraints, layers, renderers, caches and task pools.
 */
public class Components {
	/**
	 * Ids of the tiles that are being fetched.
	 */
	public static class RetrievingTileSet {
		/**
		 * Every access is synchronized because tile ids are added and removed from several
		 * threads.
		 */
		private final Set<Long> tileIds = new HashSet<Long>();

		public synchronized boolean contains(long tileId) {
			return tileIds.contains(tileId);
		}

		public synchronized void add(long tileId) {
			tileIds.add(tileId);
		}

		public synchronized void remove(long tileId) {
			tileIds.remove(tileId);
		}
	}

	public final TextureMemoryCache textureMemoryCache = new TextureMemoryCache();
	public final CompressedMemoryCache compressedMemoryCache = new CompressedMemoryCache();
	public final PersistentCache persistentCache = new PersistentCache();
	/**
	 * Raster tiles use four worker threads; the vector and renderer pools use one each.
	 */
	public final CancelableThreadPool rasterTaskPool = new CancelableThreadPool(4);
	public final CancelableThreadPool vectorTaskPool = new CancelableThreadPool(1);
	public final CancelableThreadPool rendererTaskPool = new CancelableThreadPool(1);
	public final RetrievingTileSet retrievingTiles = new RetrievingTileSet();
	public final Constraints constraints = new Constraints();
	public final Layers layers;
	public final Options options;
	public final MapRenderers mapRenderers;

	public Components() {
		// This object is passed on while it is still being built, so mapRenderers is null while
		// the Layers and Options constructors run; they must not reach it there.
		layers = new Layers(this);
		options = new Options(this);
		mapRenderers = new MapRenderers(this);
	}
}

/*
 * Holds map rendering and interaction settings in volatile fields, so a value written on one
 * thread is seen by others. Bitmap, cache and listener settings are passed straight on to the
 * shared Components given to the constructor. The constructor applies the default preload field of
 * view and the default byte sizes of the three caches before any setter runs. The preload angle is
 * stored with its derived half-angle tangent, and the tile size feeds a derived zoom-level bias.
 */
package com.renvinor.components;

import android.graphics.Bitmap;

import com.renvinor.tasks.CancelableThreadPoolExecutor;
import com.renvinor.ui.MapListener;
import com.renvinor.utils.Utils;

public class Options {
	/**
	 * Default preload angle in degrees, inside the range that setPreloadFOV enforces.
	 */
	public static final float DEFAULT_PRELOAD_FOV = 130F;
		
	public static final int DEFAULT_BACKGROUND_PLANE_COLOR = 0xffb2b2b2;
	public static final int DEFAULT_CLEAR_COLOR = 0xffffffff;
	public static final float DEFAULT_DRAW_DISTANCE = 8F;
	public static final float DEFAULT_SKY_OFFSET = 4.86f;
	public static final float DEFAULT_MARKER_CLICK_TOLERANCE = 1.0f;
	/**
	 * Draw-mode codes shared by the sky, background plane and background image settings.
	 */
	public static final int DRAW_NOTHING = 0;
	public static final int DRAW_COLOR = 1;
	public static final int DRAW_BITMAP = 2;
	public static final int DEFAULT_TILE_SIZE = 256;

	private volatile boolean preloading;
	private volatile float preloadFOV;
	/**
	 * Derived from preloadFOV and written only by setPreloadFOV, so readers get the tangent
	 * without recomputing it.
	 */
	private volatile float halfPreloadFOVTan;

	private volatile int skyDrawMode = DRAW_NOTHING;
	private volatile float skyOffset = DEFAULT_SKY_OFFSET;

	private volatile int backgroundPlaneDrawMode = DRAW_NOTHING;
	private volatile Color backgroundPlaneColor = new Color(DEFAULT_BACKGROUND_PLANE_COLOR);

	private volatile int backgroundImageDrawMode = DRAW_NOTHING;
	
	private volatile Color clearColor = new Color(DEFAULT_CLEAR_COLOR);
	private volatile float drawDistance = DEFAULT_DRAW_DISTANCE;
	
	private volatile boolean tileFading;
	private volatile boolean seamlessHorizontalPan;
	private volatile boolean doubleClickZoomIn;
	private volatile boolean dualClickZoomOut;
	private volatile int tileSize = DEFAULT_TILE_SIZE;
	private MapListener mapListener;
	private volatile float markerClickTolerance = DEFAULT_MARKER_CLICK_TOLERANCE;
	private volatile boolean kineticPanning;

	private final Components components;

	public Options(Components components) {
		this.components = components;

		// Goes through the setter so that halfPreloadFOVTan is derived along with the angle.
		setPreloadFOV(DEFAULT_PRELOAD_FOV);

		// Set default sizes for caches.
		components.textureMemoryCache.setSize(15*1024*1024);
		components.compressedMemoryCache.setSize(5*1024*1024);
		components.persistentCache.setSize(50*1024*1024);
	}

	public boolean isPreloading() {
		return preloading;
	}

	public void setPreloading(boolean preloading) {
		this.preloading = preloading;
	}

	public float getPreloadFOV() {
		return preloadFOV;
	}

	public float getHalfPreloadFOVTan() {
		return halfPreloadFOVTan;
	}

	/*
	 * Tile preloading area FOV (field of view in degrees)
	 */
	public void setPreloadFOV(float preloadFOV) {
		// Limit FOV range between 120 - 160 degrees.
		preloadFOV = Utils.toRange(preloadFOV, 120, 160);

		this.preloadFOV = preloadFOV;
		// Half the angle is converted to radians before taking the tangent: the default 130
		// degrees gives tan(65°), about 2.14.
		this.halfPreloadFOVTan = (float) Math.tan(preloadFOV
				* 0.0174532925f / 2);
	}

	public int getSkyDrawMode() {
		return skyDrawMode;
	}

	public void setSkyDrawMode(int skyDrawMode) {
		if (skyDrawMode == DRAW_COLOR) {
			skyDrawMode = DRAW_NOTHING; // color mode not supported
		}

		// Every other value, including DRAW_BITMAP and codes outside the constants, is stored
		// unchanged.
		this.skyDrawMode = skyDrawMode;
	}

	public void setSkyBitmap(Bitmap skyBitmap) {
		// Bitmaps are not kept here; they go straight to the current map renderer.
		components.mapRenderers.getMapRenderer().setSkyBitmap(skyBitmap);
	}

	public float getSkyOffset() {
		return skyOffset;
	}

	public void setSkyOffset(float skyOffset) {
		this.skyOffset = skyOffset;
	}

	public int getBackgroundPlaneDrawMode() {
		return backgroundPlaneDrawMode;
	}

	public void setBackgroundPlaneDrawMode(int backgroundPlaneDrawMode) {
		this.backgroundPlaneDrawMode = backgroundPlaneDrawMode;
	}

	public Color getBackgroundPlaneColor() {
		return backgroundPlaneColor;
	}

	public void setBackgroundPlaneColor(int color) {
		this.backgroundPlaneColor = new Color(color);
	}

	public void setBackgroundPlaneBitmap(Bitmap backgroundPlaneBitmap) {
		components.mapRenderers.getMapRenderer().setBackgroundPlaneBitmap(backgroundPlaneBitmap);
	}

	public int getBackgroundImageDrawMode() {
		return backgroundImageDrawMode;
	}

	public void setBackgroundImageDrawMode(int backgroundImageDrawMode) {
		this.backgroundImageDrawMode = backgroundImageDrawMode;
	}

	public void setBackgroundImageBitmap(Bitmap backgroundImageBitmap) {
		components.mapRenderers.getMapRenderer().setBackgroundImageBitmap(backgroundImageBitmap);
	}
	
	public Color getClearColor() {
		return clearColor;
	}

	public void setClearColor(int color) {
		this.clearColor = new Color(color);
	}

	public float getDrawDistance() {
		return drawDistance;
	}

	public void setDrawDistance(float drawDistance) {
		this.drawDistance = drawDistance;
	}

	public boolean isTileFading() {
		return tileFading;
	}

	public void setTileFading(boolean tileFading) {
		this.tileFading = tileFading;
	}

	public boolean isSeamlessHorizontalPan() {
		return seamlessHorizontalPan;
	}

	public void setSeamlessHorizontalPan(boolean seamlessHorizontalPan) {
		this.seamlessHorizontalPan = seamlessHorizontalPan;
	}

	public boolean isDoubleClickZoomIn() {
		return doubleClickZoomIn;
	}

	public void setDoubleClickZoomIn(boolean doubleClickZoomIn) {
		this.doubleClickZoomIn = doubleClickZoomIn;
	}

	public boolean isDualClickZoomOut() {
		return dualClickZoomOut;
	}

	public void setDualClickZoomOut(boolean dualClickZoomOut) {
		this.dualClickZoomOut = dualClickZoomOut;
	}

	public MapListener getMapListener() {
		return mapListener;
	}

	public void setMapListener(final MapListener mapListener) {		
		// Passing the listener already in place does nothing, so the task pools keep their current
		// handler.
		if (this.mapListener != mapListener) {
			this.mapListener = mapListener;
			// A single handler is shared by all three task pools. It captures the parameter, so
			// with a null listener it ignores activation changes.
			CancelableThreadPoolExecutor.StatusHandler statusHandler = new CancelableThreadPoolExecutor.StatusHandler() {
				@Override
				public final void onActivated() {
					if (mapListener != null) {
						mapListener.onBackgroundTaskStartedInternal();
					}
				}
				
				@Override
				public final void onDeactivated() {
					if (mapListener != null) {
						mapListener.onBackgroundTaskFinishedInternal();
					}
				}									
			};
			components.rasterTaskPool.setStatusHandler(statusHandler);
			components.vectorTaskPool.setStatusHandler(statusHandler);
			components.rendererTaskPool.setStatusHandler(statusHandler);
		}
	}

	public float getMarkerClickTolerance() {
		return markerClickTolerance;
	}

	public void setMarkerClickTolerance(float markerClickTolerance) {
		this.markerClickTolerance = markerClickTolerance;
	}

	/*
	 * Sets in-memory texture cache size in bytes
	 */
	public void setTextureMemoryCacheSize(/* in bytes */int size) {
		// Replaces the 15 MiB default set in the constructor.
		components.textureMemoryCache.setSize(size);
	}

	/*
	 * Sets in-memory compressed texture cache size in bytes
	 */
	public void setCompressedMemoryCacheSize(/* in bytes */int size) {
		// Replaces the 5 MiB default set in the constructor.
		components.compressedMemoryCache.setSize(size);
	}

	/*
	 * Sets persistent compressed texture cache size in bytes
	 */
	public void setPersistentCacheSize(/* in bytes */int size) {
		// Replaces the 50 MiB default set in the constructor.
		components.persistentCache.setSize(size);
	}

	public void setPersistentCachePath(String path) {
		components.persistentCache.setPath(path);
	}

	/*
	 * Makes map flinging act like a frictional deceleration.
	 */
	public boolean isKineticPanning() {
		return kineticPanning;
	}

	public void setKineticPanning(boolean kineticPanning) {
		this.kineticPanning = kineticPanning;
	}
	
	public int getTileSize() {
		return tileSize;
	}

	/*
	 * Tile zoom level offset from the tile size: a larger tile picks a lower tile zoom.
	 */
	public float getTileZoomLevelBias() {
		// Log base 2 of 256 divided by the tile size: 512 gives -1, 256 gives 0 and 128 gives +1.
		// A tile size of zero makes the division infinite, so the bias is infinite.
		return (float) (Math.log((double) DEFAULT_TILE_SIZE / tileSize) / Math.log(2));
	}
	/*
	 * Sets tile size preference.
	 */
	public void setTileSize(int tileSize) {
		// Stored without a range check; getTileZoomLevelBias reads the value on each call.
		this.tileSize = tileSize;
	}
}

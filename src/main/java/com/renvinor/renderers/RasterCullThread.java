package com.renvinor.renderers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.renvinor.cache.CompressedMemoryCache;
import com.renvinor.cache.TextureMemoryCache;
import com.renvinor.components.Components;
import com.renvinor.components.MapPos;
import com.renvinor.components.Options;
import com.renvinor.components.Vector;
import com.renvinor.layers.Layers;
import com.renvinor.log.Log;
import com.renvinor.rasterlayers.RasterLayer;
import com.renvinor.rasterlayers.RasterLayer.TileDrawData;
import com.renvinor.tasks.CacheFetchTileTask;
import com.renvinor.tasks.CancelableThreadPool;
import com.renvinor.utils.Const;
import com.renvinor.utils.Frustum;
import com.renvinor.utils.Matrix;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * A class that runs the raster tile cull task.
 */
public class RasterCullThread extends Thread {
	
	// Tile subdivision threshold
	private static final float SUBDIVISION_THRESHOLD = 1000*1000;
	
	// Frustum scaling factor for preloading
	private static final float PRELOAD_FRUSTUM_COEF = 3;
	
	// Task priority for cache fetch tasks
	private static final int CACHE_FETCH_TASK_PRIORITY = Integer.MAX_VALUE;
	
    private MapRenderer mapRenderer;
    /**
     * Shared texture-coordinate tree. Its texBuf buffers are passed to the renderer, so
     * calculateTBOs must have run on it before the first cull.
     */
    private TexCoordsQuadTreeNode texBufs;
    
	private TextureMemoryCache textureMemoryCache;
	private CompressedMemoryCache compressedMemoryCache;
  
	private CancelableThreadPool rasterTaskPool;
	private Components.RetrievingTileSet retrievingTiles;
	
	private Layers layers;
	private Options options;

    /**
     * Earliest pending cull deadline in milliseconds; Long.MAX_VALUE means nothing is pending.
     */
    private volatile long cullTime = Long.MAX_VALUE;
    private volatile boolean started;
    private volatile boolean stop;
    
	// View state
	private double[] modelviewMatrix;
	private float[] projectionMatrix;
	private double[] modelviewProjectionMatrix;
	private Frustum frustumView;
	private Frustum frustumCull;
	private MapPos cameraPos;
	private MapPos focusPoint;
	private Vector upVector;
	private float tilt;
	private float aspect;
	private int zoomLevel;
	private float bestZoom0Distance;
	
	private List<MapTileQuadTreeNode> visibleTiles;
	private final ArrayList<Integer> texCoordNodeTypeBuffer = new ArrayList<Integer>();

    public RasterCullThread(MapRenderer mapRenderer, Components components, TexCoordsQuadTreeNode texBufs) {
        this.mapRenderer = mapRenderer;
        this.texBufs = texBufs;
        
        this.textureMemoryCache = components.textureMemoryCache;
        this.compressedMemoryCache = components.compressedMemoryCache;
        this.rasterTaskPool = components.rasterTaskPool;
        this.retrievingTiles = components.retrievingTiles;

        this.layers = components.layers;
  	    this.options = components.options;
  	    
  	    // The thread runs from construction, but addTask ignores requests until startTasks sets
  	    // started, so it waits without a deadline until then.
  	    setPriority(MIN_PRIORITY);
        start();
    }
    
    /**
     * 	Start processing tasks.
     */
    public void startTasks() {
    	synchronized (this) {
        	started = true;
        	notify();
    	}
    }
	
	public boolean isEmptyTaskList() {
		synchronized (this) {
			return cullTime == Long.MAX_VALUE;
		}
	}

    /**
     * Adds a new raster tile cull task to the task list.
     *
     * @param delay delay in milliseconds before processing the task
     */
	public void addTask(RasterLayer layer, int delay) {
		synchronized (this) {
			if (!started) {
				return;
			}
			
			// Requests are merged: the earliest deadline wins, so several calls before the
			// deadline give a single cull pass.
			cullTime = Math.min(cullTime, System.currentTimeMillis() + delay);

			notify();
		}
	}
    
	@Override
	public void run() {
		while (!stop) {
			long time2sleep = 0;
			long currentTime = System.currentTimeMillis();
			
			synchronized (this) {
				// Anything due within 1 ms runs now. This keeps the wait below at 2 ms or more,
				// because wait(0) would block until a notify instead of returning at once.
				if (cullTime <= currentTime + 1) {
					// The deadline is cleared before culling, so a request that arrives during the
					// pass schedules another pass.
					cullTime = Long.MAX_VALUE;
				} else {
					time2sleep = cullTime;
				}
			}
			
			if (time2sleep != 0) {
				synchronized (this) {
					try {
						// With no deadline, wait(0) sleeps until addTask, startTasks or exitThread
						// calls notify. A task or stop that came since the check above skips it.
						if (!stop && cullTime == time2sleep) {
							wait((time2sleep == Long.MAX_VALUE) ? 0 : (time2sleep - currentTime));
						}
					} catch (InterruptedException e) {
						// ignore
					}
				}
			}
			else {
		    	// Update view state
		    	updateViewState();
		    	
		    	// Update frustums
		    	updateFrustums();
		    	
		    	// Collect all the visible tiles
		    	collectVisibleTiles();

		    	// Send the corresponding raster tasks for execution
		    	loadRasterTiles();
		    	
		        mapRenderer.requestRenderView();
			}
		}
	}
	
	public void exitThread() {
		synchronized (this) {
			stop = true;
			notify();
		}
	}
	
	public void joinThread() {
		try {
			// If interrupted, the method returns and keeps every reference.
			join();
		} catch (InterruptedException e) {
			return;
		}
		
	    mapRenderer = null;
	    texBufs = null;
	    textureMemoryCache = null;
	    compressedMemoryCache = null;
	    rasterTaskPool = null;
	    retrievingTiles = null;
	  	layers = null;
	  	options = null;
	  	visibleTiles = null;
	    modelviewMatrix = null;
	    projectionMatrix = null;
	    modelviewProjectionMatrix = null;
	    frustumView = null;
	    frustumCull = null;
	}

	/**
	 * Finds the tile that is currently being rendered and that contains the specified projected point.
	 *
	 * @param mapPos projected point coordinates
	 * @param zoom fixed zoom level, or a negative value to use the current view resolution
	 * @return A tile that is currently being rendered and that contains the point.
	 */
	public static MapTileQuadTreeNode findRendererTile(MapRenderer mapRenderer, Options options, MapPos mapPos, int zoom) {
    	MapPos cameraPos = null;
    	float bestZoom0Distance = 0;
    	double[] modelviewProjectionMatrix = null;
  		mapRenderer.setGeneralLock(true);
    	try {
        	cameraPos = mapRenderer.getCameraPos();
        	bestZoom0Distance = mapRenderer.getBestZoom0Distance();
        	modelviewProjectionMatrix = mapRenderer.getModelviewProjectionMatrix();
    	} finally {
    		mapRenderer.setGeneralLock(false);
    	}

    	MapTileQuadTreeNode parentNode = new MapTileQuadTreeNode(0);
    	// The 0.001f keeps a level that is a whole number, but computes as slightly less, from
    	// being truncated one level too low.
    	final int zoomLevel = (int) ((float) Math.log(cameraPos.z/bestZoom0Distance) / Const.LOG_E_05 + options.getTileZoomLevelBias() + 0.001f);
    	// Descends from the root toward mapPos and never goes past zoom 24.
    	while (parentNode.zoom < 24) {
    		if (zoom < 0) {
    			// Variable-resolution tiles based on screen resolution. Find the tile that is currently rendered at given pos.
                
                // Scale factor for the tile's zoom level
                final double pixelScale = Math.pow(2, parentNode.zoom - options.getTileZoomLevelBias());
                
                // Divide tiles until subdivision threshold is reached
                boolean isSubdivisionLarge = (parentNode.centerX*modelviewProjectionMatrix[3] + parentNode.centerY*modelviewProjectionMatrix[7] + modelviewProjectionMatrix[15])*pixelScale < SUBDIVISION_THRESHOLD*Math.sqrt(2.0);
    			if (!isSubdivisionLarge || zoomLevel <= parentNode.zoom) {
    				break;
    			}
    		}
    		else {
    			// Fixed-resolution tiles based on specified zoom level
    			if (zoom <= parentNode.zoom) {
    				break;
    			}
    		}
    		
    		int nodeType = parentNode.getChildFromPoint(mapPos);
    		parentNode = new MapTileQuadTreeNode(parentNode, nodeType);
    	}
		return parentNode;
	}
	
	private void updateViewState() {
		mapRenderer.setGeneralLock(true);
		try {
	    	modelviewMatrix = mapRenderer.getModelviewMatrix();
	    	projectionMatrix = mapRenderer.getProjectionMatrix();
	    	modelviewProjectionMatrix = mapRenderer.getModelviewProjectionMatrix();
	        cameraPos = mapRenderer.getCameraPos();
	        focusPoint = mapRenderer.getFocusPoint();
	        upVector = mapRenderer.getUpVector();
	        // Stored as the complement of the renderer's tilt.
	        tilt = 90 - mapRenderer.getTilt();
	        aspect = mapRenderer.getAspectRatio();
	    	bestZoom0Distance = mapRenderer.getBestZoom0Distance();
		} finally {
			mapRenderer.setGeneralLock(false);
		}
		// Same formula as in findRendererTile, so both agree on the maximum subdivision level.
		zoomLevel = (int) ((float) Math.log(cameraPos.z/bestZoom0Distance) / Const.LOG_E_05 + options.getTileZoomLevelBias() + 0.001f);
	}
	
	private void updateFrustums() {
    	// Set up the rendering frustums
    	frustumView = new Frustum(projectionMatrix, modelviewMatrix);
    	if (!options.isPreloading()) {
    		frustumCull = new Frustum(projectionMatrix, modelviewMatrix);
    	} else {
    		// Estimate likely future modelview and projection matrices
        	double nearPlane = mapRenderer.getNearPlane(cameraPos.z);
        	double farPlane  = mapRenderer.getFarPlane(cameraPos.z);
        	double halfHeight = nearPlane * options.getHalfPreloadFOVTan();
    		double halfWidth  = halfHeight * aspect;
    		
    		// Move the camera focus point closer to the camera
    		focusPoint = new MapPos(cameraPos.x + (focusPoint.x-cameraPos.x)/PRELOAD_FRUSTUM_COEF, cameraPos.y + (focusPoint.y-cameraPos.y)/PRELOAD_FRUSTUM_COEF, focusPoint.z);

    		// Calculate frustum for preloading
    		projectionMatrix = new float[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0 };
    		modelviewMatrix = new double[16];
        	// The look-at target is placed on the z = 0 plane.
        	Matrix.setLookAtM(modelviewMatrix, cameraPos.x, cameraPos.y, cameraPos.z, focusPoint.x, focusPoint.y, 0, upVector.x, upVector.y, upVector.z);
        	Matrix.frustumReinitializeM(projectionMatrix, -halfWidth, halfWidth, -halfHeight, halfHeight, nearPlane, farPlane);
    		       	
	        frustumCull = new Frustum(projectionMatrix, modelviewMatrix);
    	}
	}
	
	private void collectVisibleTiles() {
		visibleTiles = new LinkedList<MapTileQuadTreeNode>();
		
		// Common variable-resolution tiles
    	boolean doSeamlessPanning = options.isSeamlessHorizontalPan();
    	
    	// Root node 0 is always culled. With seamless panning, roots -1 and 1 are culled as well,
    	// so visibleTiles can hold tiles from three roots.
    	cullNode(new MapTileQuadTreeNode(0));
    	if (doSeamlessPanning) {
    		cullNode(new MapTileQuadTreeNode(-1));
    		cullNode(new MapTileQuadTreeNode(1));
    	}
	}
	
	private void cullNode(MapTileQuadTreeNode node) {
		// Children are created even at zoom 24. Their zoom-25 calls end here.
		if (node.zoom > 24) {
			return;
		}
		
		// Check if defining circle is out of frustum (quick test)
		if (!frustumCull.circleIntersects(node.centerX, node.centerY, node.radius)) {
			return;
		}

		// Check if defining rectangle is out of frustum
		if (!frustumCull.squareIntersects(node.minX, node.minY, node.maxX, node.maxY)) {
			return;
		}
    		
		// Scale factor for the tile's zoom level
		final double pixelScale = Math.pow(2, node.zoom - options.getTileZoomLevelBias());
		
		// Subdivide tiles if subdivision threshold is reached. Always tests against the view frustum.
		final boolean isSubdivisionLarge;
		// The quick circle and square tests above used frustumCull, which can be the wider preload
		// frustum. The subdivision test uses the real view.
		if (!frustumView.squareIntersects(node.minX, node.minY, node.maxX, node.maxY)) {
			// Tile is outside of view frustum, use horizontal distance to the camera
			double dx = node.centerX - cameraPos.x;
			double dy = node.centerY - cameraPos.y;
			// Example with bias 0: at zoom 3, a distance of 100000 gives 800000, under 1000000, so
			// the tile is split. At zoom 4 it gives 1600000, so it is not.
			isSubdivisionLarge = Math.sqrt(dx*dx+dy*dy)*pixelScale < SUBDIVISION_THRESHOLD;
		} else {
			// Tile is inside view frustum, use the projected depth
			isSubdivisionLarge = (node.centerX*modelviewProjectionMatrix[3] + node.centerY*modelviewProjectionMatrix[7] + modelviewProjectionMatrix[15])*pixelScale < SUBDIVISION_THRESHOLD*Math.sqrt(2.0);
		}

		// Children are created even when this node becomes a leaf, because addCachedChildTiles
		// reads them for visible tiles.
		node.topLeft = new MapTileQuadTreeNode(node, 0);
		node.topRight = new MapTileQuadTreeNode(node, 1);
		node.bottomRight = new MapTileQuadTreeNode(node, 2);
		node.bottomLeft = new MapTileQuadTreeNode(node, 3);
		
		if (isSubdivisionLarge && zoomLevel > node.zoom) {
			cullNode(node.topLeft);
			cullNode(node.topRight);
			cullNode(node.bottomRight);
			cullNode(node.bottomLeft);
		}
		else {
			double dx = node.centerX - cameraPos.x;
			double dy = node.centerY - cameraPos.y;
			addVisibleTile(node, (float) Math.sqrt(dx*dx+dy*dy));
		}
	}
	
    /**
     * Insertion sort by horizontal distance, nearest first. A tile whose distance equals an
     * existing one goes after it. Each insert is linear in the list length.
     */
    private void addVisibleTile(MapTileQuadTreeNode node, float distance) {
    	node.distance = distance;
    	
        ListIterator<MapTileQuadTreeNode> itVisibleTiles = visibleTiles.listIterator();

        boolean found = false;
        while (itVisibleTiles.hasNext() && !found) {
        	MapTileQuadTreeNode sortedNode = itVisibleTiles.next();
            if (sortedNode.distance > distance) {
            	itVisibleTiles.previous();
            	itVisibleTiles.add(node);
            	found = true;
            }
        }
        
        if (!found) {
        	visibleTiles.add(node);
        }
    }
    
    private void loadRasterTiles() {
    	// Interrupt tile fetch tasks that might be still running
    	rasterTaskPool.cancelAll();
    	
        List<RasterLayer> rasterLayers = layers.getRasterLayers();
        // One list per raster layer, indexed in step with rasterLayers. Every path through the
        // loop below must increment layerIndex.
        List<List<TileDrawData>> newVisibleTileList = new ArrayList<List<TileDrawData>>();

        // Initialize the visible tile lists for the layers
        for (int i = 0; i < rasterLayers.size(); i++) {
        	newVisibleTileList.add(new LinkedList<TileDrawData>());
        }
        
        // Process the visible tiles in order of distance
        for (MapTileQuadTreeNode node : visibleTiles) {
            // Process each layer separately
            int layerIndex = 0;
            for (RasterLayer layer : rasterLayers) {
                if (!layer.isVisible())  {
                	layerIndex++;
                    continue;
                }
                
                List<TileDrawData> layerTileList = newVisibleTileList.get(layerIndex);
                
                // The per-layer offset keeps tile ids of different layers apart in the shared
                // caches.
                long tileId = layer.getTileIdOffset() + node.id;
                int layerId = layer.getId();

                // A nonzero value means the texture is present. Ancestor and child lookups use
                // getWithoutMod instead.
                if (textureMemoryCache.get(tileId) != 0) {
                    // Texture found from cache, add the tile to the list that will be passed to the renderer
                    layerTileList.add(new TileDrawData(node.minX,
                                                       node.minY,
                                                       node.maxX,
                                                       node.maxY,
                                                       tileId,
                                                       texBufs.texBuf));
                    layerIndex++;
                    continue;
                }
          
                // Find if any parent tile is available and use the first one.
                long offset = layer.getTileIdOffset();
                // The buffer collects the path from the tile up to its ancestor, so it must start
                // empty for each search.
                texCoordNodeTypeBuffer.clear();
                // With levels 5, up to 4 ancestors are checked: parent, grandparent, and two more.
                final boolean usedParentTile = findAncestorTextureTile(node, node, 5, layerId, offset, layerTileList);
                
                // Add children only if we didn't find any suitable parent tile
                if (!usedParentTile) {
                	// If neither an ancestor nor a child is cached, the tile is listed with its
                	// own id anyway.
                	if (!addCachedChildTiles(node, layerId, offset, layerTileList)) {
                        // Add the tile to the list that will be passed to the renderer
                        layerTileList.add(new TileDrawData(node.minX,
                                node.minY,
                                node.maxX,
                                node.maxY,
                                tileId,
                                texBufs.texBuf));
                	}
                }
                
                // Check if the compressed bitmap is in cache
                byte[] bitmapData = compressedMemoryCache.get(tileId);
                if (bitmapData == null) {
                	// Bitmap mem not found from the cache, add a tile fetch task to the task pool
                	if (!retrievingTiles.contains(tileId)) {
                		// The task goes to the layer's own pool, and only while the layer's
                		// components are set. The check and the use happen under the layer's lock.
                		synchronized (layer) {
                			if (layer.getComponents() != null) {
                				layer.getComponents().rasterTaskPool.execute(new CacheFetchTileTask(node, layer), CACHE_FETCH_TASK_PRIORITY);
                			}
                		}
                	}
                } else {
                    // Decode the available compressed bitmap to texture
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // Keeps the decoded pixel size free of density scaling.
                    opts.inScaled = false;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length, opts);
                    if (bitmap == null) {
                    	// Can't be decoded => file is corrupt => remove the invalid tile
                        Log.error("RasterCullTask: Failed to decode a compressed image.");
                        // Removing the bytes makes a later pass miss the compressed cache and
                        // queue a new fetch.
                        compressedMemoryCache.remove(tileId);
                    } else {
                        // Put the decoded tile to the texture memory cache this will make it immediately visible
                        textureMemoryCache.add(tileId, bitmap);
                    }
                }
                
              	layerIndex++;
              	
            }
        }
        
        // Clear parent references to allow garbage collecting the quad tree
        for (MapTileQuadTreeNode node : visibleTiles) {
        	// This must come after the loop above, because the ancestor search walks parent links.
        	node.parent = null;
        }
        
        // Update visible tile lists of layers
        int layerIndex = 0;
        for (RasterLayer layer : rasterLayers) {
            // Hidden layers keep their previous visible tile list.
            if (layer.isVisible()) {
            	layer.setVisibleTiles(newVisibleTileList.get(layerIndex));
            }
            layerIndex++;
        }
    }
    
	/**
     * Traverses up the tile hierarchy starting from the specified tile, and tries to find a parent tile that is in
     * texture memory cache. If found, draw data for the original tile area using the parent tile and the matching
     * texture coordinates is added to the output list.
     *
     * @param origNode tile whose area is drawn
     * @param node tile to continue the traversal from
     * @param levels maximum number of levels to traverse
     * @param layerId the id of the layer
     * @param offset the tile id offset of the current tile layer
     * @param outList output list of draw data
     * @return true if suitable parent tile was found
     */
    private boolean findAncestorTextureTile(MapTileQuadTreeNode origNode, MapTileQuadTreeNode node, int levels, int layerId, long offset, List<TileDrawData> outList) {
        // When the ancestor is found, texture coordinates follow the recorded path. For example,
        // if origNode is child 2 of P, and P is child 1 of a cached G, the buffer holds [2], and
        // the result is texBufs child 1, then its child 2. A 4-level path needs texBufs built with
        // maxDepth of at least 5.
        MapTileQuadTreeNode parentTile = node.parent;
        
        if (parentTile != null && levels > 1 ) {
            long tileId = offset + parentTile.id;
            if (textureMemoryCache.getWithoutMod(tileId) != 0) {
                // ancestor found
            	TexCoordsQuadTreeNode texCoordNode = texBufs.getChild(node.nodeType);
            	for (int i = texCoordNodeTypeBuffer.size() - 1; i >= 0; i--) {
            		texCoordNode = texCoordNode.getChild(texCoordNodeTypeBuffer.get(i));
            	}
                outList.add(new TileDrawData(origNode.minX,
                                             origNode.minY,
                                             origNode.maxX,
                                             origNode.maxY,
                                             tileId,
                                             texCoordNode.texBuf));
                
                return true;
            } else {
            	texCoordNodeTypeBuffer.add(node.nodeType);
                // Continue traversal
                return findAncestorTextureTile(origNode, parentTile, levels - 1, layerId, offset, outList);
            }
        }
        
        return false;
    }

    /**
     * Each cached child is drawn over its own quarter with the full texture. Returns true if at
     * least one child was added.
     */
    private boolean addCachedChildTiles(MapTileQuadTreeNode node, int layerId, long offset, List<TileDrawData> outList) {
        int originalSize = outList.size();

        long tileId;
        
        // If child tile is in the memory cache, add it without modifying the texture coordinates of the tile
        tileId = offset + node.topLeft.id;
        if (textureMemoryCache.getWithoutMod(tileId) != 0) {
            outList.add(new TileDrawData(node.topLeft.minX,
            							 node.topLeft.minY,
            							 node.topLeft.maxX,
            							 node.topLeft.maxY,
                                         tileId,
                                         texBufs.texBuf));
        }

        tileId = offset + node.topRight.id;
        if (textureMemoryCache.getWithoutMod(tileId) != 0) {
            outList.add(new TileDrawData(node.topRight.minX,
            							 node.topRight.minY,
            							 node.topRight.maxX,
            							 node.topRight.maxY,
                                         tileId,
                                         texBufs.texBuf));
        }

        tileId = offset + node.bottomRight.id;
        if (textureMemoryCache.getWithoutMod(tileId) != 0) {
            outList.add(new TileDrawData(node.bottomRight.minX,
            							 node.bottomRight.minY,
            							 node.bottomRight.maxX,
            							 node.bottomRight.maxY,
                                         tileId,
                                         texBufs.texBuf));
        }

        tileId = offset + node.bottomLeft.id;
        if (textureMemoryCache.getWithoutMod(tileId) != 0) {
            outList.add(new TileDrawData(node.bottomLeft.minX,
            							 node.bottomLeft.minY,
            							 node.bottomLeft.maxX,
            							 node.bottomLeft.maxY,
                                         tileId,
                                         texBufs.texBuf));
        }

        return outList.size() > originalSize;
    }
}

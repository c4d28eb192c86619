/*
 * Groups a level-of-detail tree with the models it references by id, all anchored at one map
 * position. calculateInternalPos projects the anchor and builds the world transform from the
 * unprojected x, y and z. It then sizes the envelope from the tree's root node when the tree has
 * one, and finally projects each model in the map. setActiveStyle likewise passes the zoom on to
 * each model.
 */
package com.renvinor.geometry;

import com.renvinor.components.ImmutableMapPos;
import com.renvinor.gfx.BoundingBox;
import com.renvinor.gfx.LODTree;
import com.renvinor.projections.Projection;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;

import java.util.HashMap;
import java.util.Map;

/**
 * Class that holds NML model lod Tree models
 */
public class NMLModelLODTree extends VectorElement {
	private ImmutableMapPos initialMapPos;
	private ImmutableMapPos mapPos;
		
	private float[] worldTransform;
	
	
	private LODTree baseLODTree;
	private Map<Long, NMLModel> modelMap = new HashMap<Long, NMLModel>();
	
	public NMLModelLODTree(ImmutableMapPos mapPos, LODTree baseLODTree, Map<Long, NMLModel> modelMap, Object userData) {
		// No label or style set is passed to the parent; styles are applied per model instead.
		super(null, null, userData);
		this.initialMapPos = mapPos;
		this.baseLODTree = baseLODTree;
		this.modelMap = modelMap;
	}

	public ImmutableMapPos getMapPos() {
		return mapPos;
	}

	public float[] getWorldTransform() {
		// Returns a copy so callers cannot change the stored matrix; the matrix is set by
		// calculateInternalPos.
		return worldTransform.clone();
	}

	@Override
	public Envelope getEnvelope() {
		return envelope;
	}

	public LODTree getBaseLODTree() {
		return baseLODTree;
	}
	
	public NMLModel getModel(long gid) {
		// Returns null both when no map was given and when the id has no model.
		if (modelMap == null) {
			return null;
		}
		return modelMap.get(gid);
	}

	public Map<Long, NMLModel> getModelMap() {
		return modelMap;
	}
	
	/*
	 * Delegates to all models in the LOD Tree.
	 */
	@Override
	public void setActiveStyle(int zoom) {
		for (NMLModel model : modelMap.values()) {
			model.setActiveStyle(zoom);
		}		
	}
	

	@Override
	public void calculateInternalPos(Projection projection) {
		mapPos = projection.toInternal(initialMapPos.x, initialMapPos.y);
		worldTransform = projection.internalTransformationMatrix(initialMapPos.x, initialMapPos.y, initialMapPos.z);
		envelope = new Envelope(new Coordinate(mapPos.x, mapPos.y));

		// Use the bounds of the root node, scaled at the model position, when available
		if (baseLODTree.getNodeCount() > 0) {
			// The root bounds are offsets in model units, scaled by the projection's point scale
			// before being projected. For example, min (-10,-5) and max (10,5) with scale 2 span
			// 20 either side of the anchor in x and 10 in y.
			BoundingBox modelBB = baseLODTree.getNode(0).getBounds();
			float scale = projection.pointScale(initialMapPos.x, initialMapPos.y);
			ImmutableMapPos bbMin = projection.toInternal(initialMapPos.x + modelBB.getMin().getX() * scale, initialMapPos.y + modelBB.getMin().getY() * scale);
			ImmutableMapPos bbMax = projection.toInternal(initialMapPos.x + modelBB.getMax().getX() * scale, initialMapPos.y + modelBB.getMax().getY() * scale);
			envelope = new Envelope(new Coordinate(bbMin.x, bbMin.y), new Coordinate(bbMax.x, bbMax.y));
		}

		for (NMLModel model : modelMap.values()) {
			model.calculateInternalPos(projection);
		}
	}
	
}

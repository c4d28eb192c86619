/*
 * Mirrors the layer's visible LOD trees as GL render state and draws them. A map keyed by tree
 * holds, per tree, its geometry, renderer, map position and a float copy of its transform.
 * synchronize adds state for newly visible trees, refreshes position and transform for every
 * visible one, and cancels and disposes trees no longer visible. draw and drawPicking then walk
 * the same map, so synchronize must run first to fill it; isSynchronized reports whether every
 * renderer has finished loading, and dispose frees them all.
 */
package com.renvinor.renderers;

import com.renvinor.codec.PickingCodec;
import com.renvinor.nmlrender.DrawMode;
import com.renvinor.nmlrender.ModelGeometry;
import com.renvinor.nmlrender.ModelRenderer;
import com.renvinor.components.MapPos;
import com.renvinor.components.MutableMapPos;
import com.renvinor.geometry.NMLModelLODTree;
import com.renvinor.geometry.VectorElement;
import com.renvinor.utils.Matrix;
import com.renvinor.vectorlayers.NMLModelLayer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer for NMLModel layer 3D models.
 */
public class NMLModelLayerRenderer3D {
	private class LodTreeState {
		public ModelGeometry model;
		public ModelRenderer renderable;
		
		public MapPos mapPos;
		public float[] transform = new float[16];
	}
	
	private final NMLModelLayer layer;
	private Map<NMLModelLODTree, LodTreeState> modelLODTreeMap;
	
	public NMLModelLayerRenderer3D(NMLModelLayer layer) {
		this.layer = layer;
		modelLODTreeMap = new HashMap<NMLModelLODTree, NMLModelLayerRenderer3D.LodTreeState>();
	}
	
	public void synchronize(GL10 gl) {
		// Null when the layer is hidden, so every tree left in oldLODTrees is disposed below.
		List<NMLModelLODTree> lodTrees = layer.isVisible() ? layer.getVisibleLODTrees() : null;

		// Copied so that trees still visible can be struck off and the rest treated as stale;
		// removing from the map while iterating its own key set would throw
		// ConcurrentModificationException.
		Set<NMLModelLODTree> oldLODTrees = new HashSet<NMLModelLODTree>(modelLODTreeMap.keySet());
		if (lodTrees != null) {
			for (NMLModelLODTree lodTree : lodTrees) {
				oldLODTrees.remove(lodTree);

				LodTreeState lodTreeState = modelLODTreeMap.get(lodTree);
				if (lodTreeState == null) {
					lodTreeState = new LodTreeState();
					lodTreeState.model = new ModelGeometry();
					lodTreeState.model.setLODTree(lodTree.getBaseLODTree());
					lodTreeState.renderable = new ModelRenderer(lodTreeState.model, layer.getLoader(), createLoader());
					modelLODTreeMap.put(lodTree, lodTreeState);
				}
				
				// Refreshed on every pass, not only at creation, so moved trees follow their new
				// position.
				lodTreeState.mapPos = lodTree.getMapPos();
				// Converts the tree's double matrix into the float array reused for this state.
				Matrix.doubleToFloatM(lodTreeState.transform, 0, lodTree.getTransform(lodTreeState.mapPos), 0);
			}
		}

		for (NMLModelLODTree lodTree : oldLODTrees) {
            LodTreeState lodTreeState = modelLODTreeMap.get(lodTree);
            // Pending loads are cancelled before GL resources are released.
            lodTreeState.renderable.cancel();
			lodTreeState.renderable.dispose(gl);
			modelLODTreeMap.remove(lodTree);
		}
	}
	
	/**
	 * Also true when the map is empty, e.g. for a hidden layer after synchronize.
	 */
	public boolean isSynchronized() {
		boolean ready = true;
		for (LodTreeState lodTreeState : modelLODTreeMap.values()) {
            if (!lodTreeState.renderable.isReady()) {
                ready = false;
            }
		}
		return ready;
	}
	
	public void dispose(GL10 gl) {
		for (LodTreeState lodTreeState : modelLODTreeMap.values()) {
			lodTreeState.renderable.dispose(gl);
		}
		modelLODTreeMap.clear();
	}

	public void draw(GL10 gl, MutableMapPos origin) {
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glDisable(GL10.GL_CULL_FACE);

		for (LodTreeState lodTreeState : modelLODTreeMap.values()) {
			gl.glPushMatrix();
			// Subtracting the origin in double before casting to float keeps positions near the
			// origin precise.
			gl.glTranslatef((float)(lodTreeState.mapPos.x - origin.x), (float)(lodTreeState.mapPos.y - origin.y), (float)(lodTreeState.mapPos.z - origin.z));
			if (lodTreeState.transform != null) {
				gl.glMultMatrixf(lodTreeState.transform, 0);
			}
            lodTreeState.renderable.draw(gl, DrawMode.Mode.DRAW_NORMAL);
			gl.glPopMatrix();
		}

		// Restores the GL state this method changed, leaving culling on, texturing off and the
		// vertex array enabled.
		gl.glColor4f(1, 1, 1, 1);
		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	}
	
	/**
	 * With a non-null pickingState, a handler is bound per tree: its draw re-enters this method
	 * with null to render vertex ids, and resolve decodes a picked id into that tree's model.
	 */
	public void drawPicking(GL10 gl, final MutableMapPos origin, PickingState pickingState) {
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		// Iterates keys so each handler can capture its own lodTree.
		for (final NMLModelLODTree lodTree : modelLODTreeMap.keySet()) {
			LodTreeState lodTreeState = modelLODTreeMap.get(lodTree);
			
			gl.glPushMatrix();
			gl.glTranslatef((float)(lodTreeState.mapPos.x - origin.x), (float)(lodTreeState.mapPos.y - origin.y), (float)(lodTreeState.mapPos.z - origin.z));
			if (lodTreeState.transform != null) {
				gl.glMultMatrixf(lodTreeState.transform, 0);
			}
			
			if (pickingState != null) {
				pickingState.bindHandler(gl, new PickingState.Handler() {
					@Override
					public void draw(GL10 gl) {
						drawPicking(gl, origin, null);
					}
					
					@Override
					public VectorElement resolve(byte[] idData) {
						int elementId = PickingCodec.decodeId(idData);
						return lodTree.getModel(elementId);
					}
				});
			}
			
			lodTreeState.renderable.draw(gl, (pickingState != null ? DrawMode.Mode.DRAW_CONST : DrawMode.Mode.DRAW_VERTEX_IDS));
			gl.glPopMatrix();
		}

		gl.glColor4f(1, 1, 1, 1);
		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		// Re-enables the texture coordinate array disabled at the start.
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}

	/**
	 * Protected hook for a different renderer factory, called once for each newly created tree
	 * state.
	 */
	protected ModelRenderer.ModelRendererFactory createLoader() {
		return ModelRenderer.ModelRendererFactory.createDefault();
	}
}

package com.renvinor.vectorlayers;

import com.renvinor.components.CameraState;
import com.renvinor.components.Components;
import com.renvinor.components.Envelope;
import com.renvinor.geometry.VectorElement;
import com.renvinor.layers.Layer;
import com.renvinor.projections.Projection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Layer of vector elements. The elements are projected with the layer's projection when added;
 * culling keeps those whose envelope meets the view.
 */
public class VectorLayer<T extends VectorElement> extends Layer {
	private static final int CULL_TASK_PRIORITY = 0;

	/**
	 * Ground envelope of the view (internal coordinates) and the camera it was calculated for.
	 */
	public static class CullState {
		public final Envelope envelope;
		public final CameraState camera;

		public CullState(Envelope envelope, CameraState camera) {
			this.envelope = envelope;
			this.camera = camera;
		}
	}

	private final List<T> elements = new ArrayList<T>();
	private volatile List<T> visibleElements = Collections.emptyList();

	public VectorLayer(Projection projection) {
		super(projection);
	}

	public void add(T element) {
		element.calculateInternalPos(projection);
		synchronized (this) {
			elements.add(element);
		}
		Components components = getComponents();
		if (components != null) {
			components.mapRenderers.getMapRenderer().layerChanged(this);
		}
	}

	public List<T> getVisibleElements() {
		return visibleElements;
	}

	/**
	 * Queue the culling of the elements on the vector task pool, tagged with this layer.
	 */
	public void calculateVisibleElements(final CullState cullState) {
		final Components components = getComponents();
		if (components == null) {
			return;
		}
		components.vectorTaskPool.execute(new Runnable() {
			@Override
			public void run() {
				Envelope envelope = cullState.envelope;
				List<T> visible = new ArrayList<T>();
				synchronized (VectorLayer.this) {
					for (T element : elements) {
						com.vividsolutions.jts.geom.Envelope bounds = element.getEnvelope();
						if (!envelope.intersects(new Envelope((float) bounds.getMinX(), (float) bounds.getMinY(), (float) bounds.getMaxX(), (float) bounds.getMaxY()))) {
							continue;
						}
						element.setActiveStyle(cullState.camera.zoom);
						visible.add(element);
					}
				}
				visibleElements = visible;
				components.mapRenderers.getMapRenderer().requestRenderView();
			}
		}, CULL_TASK_PRIORITY, this);
	}
}

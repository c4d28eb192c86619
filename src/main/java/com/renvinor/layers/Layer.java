package com.renvinor.layers;

import com.renvinor.components.Components;
import com.renvinor.projections.Projection;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the map layers: projection, visibility, a unique id and the components of the map the
 * layer was added to.
 */
public abstract class Layer {
	private static final AtomicInteger nextId = new AtomicInteger(1);

	protected final Projection projection;
	private final int id = nextId.getAndIncrement();
	private volatile boolean visible = true;
	private Components components;

	public Layer(Projection projection) {
		this.projection = projection;
	}

	public Projection getProjection() {
		return projection;
	}

	public int getId() {
		return id;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Show or hide the layer; a shown layer is culled again.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
		Components components = getComponents();
		if (components != null && visible) {
			components.mapRenderers.getMapRenderer().layerChanged(this);
		}
	}

	public synchronized Components getComponents() {
		return components;
	}

	public synchronized void setComponents(Components components) {
		this.components = components;
	}
}

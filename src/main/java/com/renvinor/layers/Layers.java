package com.renvinor.layers;

import com.renvinor.components.Components;
import com.renvinor.rasterlayers.RasterLayer;
import com.renvinor.vectorlayers.VectorLayer;

import java.util.ArrayList;
import java.util.List;

/**
 * The layers of a map: the base layer, whose projection converts the map's coordinates, and the
 * layers added over it.
 */
public class Layers {
	private final Components components;
	private volatile Layer baseLayer;
	private final List<Layer> layers = new ArrayList<Layer>();

	public Layers(Components components) {
		this.components = components;
	}

	public Layer getBaseLayer() {
		return baseLayer;
	}

	public void setBaseLayer(Layer baseLayer) {
		synchronized (this) {
			if (this.baseLayer != null) {
				this.baseLayer.setComponents(null);
			}
			this.baseLayer = baseLayer;
		}
		attach(baseLayer);
	}

	public void addLayer(Layer layer) {
		synchronized (this) {
			layers.add(layer);
		}
		attach(layer);
	}

	private void attach(Layer layer) {
		layer.setComponents(components);
		components.mapRenderers.getMapRenderer().layerChanged(layer);
	}

	/**
	 * @return the raster layers, the base layer first
	 */
	public synchronized List<RasterLayer> getRasterLayers() {
		List<RasterLayer> rasterLayers = new ArrayList<RasterLayer>();
		for (Layer layer : allLayers()) {
			if (layer instanceof RasterLayer) {
				rasterLayers.add((RasterLayer) layer);
			}
		}
		return rasterLayers;
	}

	/**
	 * @return the vector layers, the base layer first
	 */
	public synchronized List<VectorLayer<?>> getVectorLayers() {
		List<VectorLayer<?>> vectorLayers = new ArrayList<VectorLayer<?>>();
		for (Layer layer : allLayers()) {
			if (layer instanceof VectorLayer) {
				vectorLayers.add((VectorLayer<?>) layer);
			}
		}
		return vectorLayers;
	}

	private List<Layer> allLayers() {
		List<Layer> all = new ArrayList<Layer>();
		if (baseLayer != null) {
			all.add(baseLayer);
		}
		all.addAll(layers);
		return all;
	}

	/**
	 * Raster tile lists hold textures of an earlier GL context, so they are emptied.
	 */
	public void onStartMapping() {
		for (RasterLayer layer : getRasterLayers()) {
			layer.setVisibleTiles(new ArrayList<RasterLayer.TileDrawData>());
		}
	}
}

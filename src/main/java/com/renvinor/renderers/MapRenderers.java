package com.renvinor.renderers;

import com.renvinor.components.Components;

/**
 * The renderers of a map: the one MapRenderer built from its components.
 */
public class MapRenderers {
	private final MapRenderer mapRenderer;

	public MapRenderers(Components components) {
		mapRenderer = new MapRenderer(components);
	}

	public MapRenderer getMapRenderer() {
		return mapRenderer;
	}
}

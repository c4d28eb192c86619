package com.renvinor.components;

/**
 * Copy of the camera values that layers read while culling.
 */
public class CameraState {
	public final float zoom;

	public CameraState(float zoom) {
		this.zoom = zoom;
	}
}

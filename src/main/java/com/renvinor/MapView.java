package com.renvinor;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.renvinor.components.Components;
import com.renvinor.components.Constraints;
import com.renvinor.components.ImmutableMapPos;
import com.renvinor.components.MapPos;
import com.renvinor.components.Options;
import com.renvinor.geometry.VectorElement;
import com.renvinor.layers.Layers;
import com.renvinor.log.Log;
import com.renvinor.renderers.MapRenderer;
import com.renvinor.renderers.MapRenderers;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * A View for displaying the OpenGL map. Needed for drawing layers and other OpenGL stuff.
 */
public class MapView extends GLSurfaceView {
	/**
	 * Both fields stay null until setComponents runs, and every method except the constructors
	 * dereferences them, so setComponents must be called first.
	 */
	private Components components;
	private MapRenderers renderers;
	
	/**
	 * Standard Constructor used by Layout.
	 * @param context
	 * @param attrs
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Standard Constructor used when View is programmatically added.
	 * @param context
	 */
	public MapView(Context context) {
		super(context);
	}

	/**
	 * Returns the Components of this map.
	 * @return
	 */
	public Components getComponents() {
		return components;
	}
	
	/**
	 * Set the Components. This is needed to access every vital component of the map,
	 * including layers, renderers, options and the cache.
	 * @param components
	 */
	public void setComponents(Components components) {
		this.components = components;
		this.renderers = components.mapRenderers;

		setFocusable(true);
		// The surface is requested as 32-bit RGBA, matching the 8-bit channel configs tried first
		// below.
		getHolder().setFormat(PixelFormat.RGBA_8888);

		// Android-devices differ in their config. This selects the first available EGLConfig in order of preference.
		setEGLConfigChooser(new GLSurfaceView.EGLConfigChooser() {
			public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
				// These are tried top to bottom: 8-bit RGB with 24-bit depth and 4x multisampling,
				// then the same without multisampling, then RGB565, then each colour size with
				// 16-bit depth. None of them requests a stencil buffer.
				int[][] attribs = new int[][]{
						{EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 24, EGL10.EGL_STENCIL_SIZE, 0, EGL10.EGL_SAMPLE_BUFFERS, 1, EGL10.EGL_SAMPLES, 4, EGL10.EGL_NONE},
						{EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 24, EGL10.EGL_STENCIL_SIZE, 0, EGL10.EGL_NONE},
						{EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5, EGL10.EGL_DEPTH_SIZE, 24, EGL10.EGL_STENCIL_SIZE, 0, EGL10.EGL_NONE},
						{EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_STENCIL_SIZE, 0, EGL10.EGL_NONE},
						{EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5, EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_STENCIL_SIZE, 0, EGL10.EGL_NONE},
				};
				EGLConfig[] configs = new EGLConfig[1];
				for (int i = 0; i < attribs.length; i++) {
					int[] config_size = new int[1];
					// Each pass asks for one config and counts as a match only when the call
					// succeeds and reports at least one config.
					if (egl.eglChooseConfig(display, attribs[i], configs, 1, config_size) && config_size[0] > 0) {
						Log.debug("MapView: selected display configuration: " + i);
						return configs[0];
					}
				}
				// This is reached only when none of the five attribute lists matches on the
				// device.
				throw new IllegalArgumentException("eglChooseConfig failed");
			}
		});

		// Associate the renderer with the View
		MapRenderer renderer = renderers.getMapRenderer();
		renderer.setView(this);
		// GLSurfaceView requires the config chooser to be set before setRenderer, and
		// setRenderMode to be called only after it, so this order must stay.
		setRenderer(renderer);
		// The renderer draws only when a render is requested, not continuously.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	/**
	 * Starts the rendering process of the map.
	 */
	public void startMapping() {
		components.textureMemoryCache.onStartMapping();
		components.layers.onStartMapping();
		renderers.getMapRenderer().onStartMapping();
	}

	/**
	 * Stops the rendering process.
	 */
	public void stopMapping() {
		// Queued raster tasks are cancelled before the renderer stops and the persistent cache
		// database is closed.
		components.rasterTaskPool.cancelAll();
		renderers.getMapRenderer().onStopMapping();
		components.persistentCache.closeDb();
	}

	/**
	 * Forward touch events to the renderer
	 */
	public boolean onTouchEvent(MotionEvent event) {
		return renderers.getMapRenderer().onTouchEvent(event);
	}

	/**
	 * Returns the layers of the map
	 * @return
	 */
	public Layers getLayers() {
		return components.layers;
	}

	/**
	 * Returns the Options to this instance of the Map
	 * @return
	 */
	public Options getOptions() {
		return components.options;
	}

	
	/**
	 * Returns the Constraints to this instance of the Map
	 * @return
	 */
	public Constraints getConstraints () {
		return components.constraints;
	}
	
	/**
	 * Returns the camera position in base layer projection coordinates, converted from the
	 * renderer's internal coordinates.
	 */
	public MapPos getCameraPos() {
		MapRenderer renderer = renderers.getMapRenderer();
		// The general lock is held only while renderer state is read; the projection conversion
		// runs after it is released.
		renderer.setGeneralLock(true);
		MapPos internalPos = renderer.getCameraPos();
		renderer.setGeneralLock(false);
		return components.layers.getBaseLayer().getProjection().fromInternal(internalPos.x, internalPos.y);
	}

	public MapPos getFocusPoint() {
		MapRenderer renderer = renderers.getMapRenderer();
		renderer.setGeneralLock(true);
		MapPos internalPos = renderer.getFocusPoint();
		renderer.setGeneralLock(false);
		return components.layers.getBaseLayer().getProjection().fromInternal(internalPos.x, internalPos.y);
	}

	public MapPos screenToWorld(float x, float y, float z) {
		MapRenderer renderer = renderers.getMapRenderer();
		renderer.setGeneralLock(true);
		MapPos internalPos = renderer.screenToWorld(x, y, z);
		renderer.setGeneralLock(false);
		return components.layers.getBaseLayer().getProjection().fromInternal(internalPos.x, internalPos.y);
	}

	public MapPos worldToScreen(float x, float y, float z) {
		MapRenderer renderer = renderers.getMapRenderer();
		renderer.setGeneralLock(true);
		// x and y are in base layer projection coordinates. The returned position is in screen
		// coordinates and is not converted back.
		ImmutableMapPos internalPos = getLayers().getBaseLayer().getProjection().toInternal(x, y);
		MapPos screenPos = renderer.worldToScreen(internalPos.x, internalPos.y, z);
		renderer.setGeneralLock(false);
		return screenPos;
	}

	/**
	 * x and y are in base layer projection coordinates and are converted to internal coordinates
	 * before being passed to the renderer.
	 */
	public void setFocusPoint(float x, float y) {
		ImmutableMapPos internalPos = components.layers.getBaseLayer().getProjection().toInternal(x, y);
		renderers.getMapRenderer().setFocusPoint(internalPos.x, internalPos.y);
	}
	
	public void setFocusPoint(ImmutableMapPos pos) {
		setFocusPoint(pos.x, pos.y);
	}

	public float getRotation() {
		return renderers.getMapRenderer().getRotation();
	}

	public void setRotation(float rotation) {
		renderers.getMapRenderer().setRotation(rotation);
	}

	public void rotate(float deltaRotation) {
		renderers.getMapRenderer().rotate(deltaRotation);
	}
	
	public float getTilt() {
		return renderers.getMapRenderer().getTilt();
	}

	public void setTilt(float tilt) {
		renderers.getMapRenderer().setTilt(tilt);
	}

	public void tilt(float deltaTilt) {
		renderers.getMapRenderer().tilt(deltaTilt);
	}

	public float getZoom() {
		return renderers.getMapRenderer().getZoom();
	}

	public void setZoom(float zoom) {
		renderers.getMapRenderer().setZoom(zoom);
	}

	public void zoom(float deltaZoom) {
		renderers.getMapRenderer().zoom(deltaZoom);
	}
	
	public void zoomIn() {
		// Zooms by +1 on the renderer's zoom value; zoomOut uses -1.
		renderers.getMapRenderer().zoom(+1);
	}

	public void zoomOut() {
		renderers.getMapRenderer().zoom(-1);
	}

	/**
	 * Select an element.
	 * In order to deselect, simply call {@link #deselectVectorElement() deselectVectorElement}.
	 * @param elt
	 */
	public void selectVectorElement(VectorElement elt) {
		renderers.getMapRenderer().selectVectorElement(elt);
	}

	/**
	 * Deselect currently selected {@link com.renvinor.geometry.VectorElement VectorElement}.
	 */
	public void deselectVectorElement() {
		renderers.getMapRenderer().deselectVectorElement();
	}
}

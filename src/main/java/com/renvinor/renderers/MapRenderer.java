/*
 * Renders the map on the GL thread and holds the camera that touch handling, animations and
 * listeners move from other threads. Each camera setter clamps its value, rebuilds the camera
 * position and matrices in updateCamera under generalLock, and then calls onCameraChanged outside
 * the lock to notify the listener, queue delayed culls and request a frame. The raster and vector
 * cull threads started in onStartMapping fill each layer's visible tiles and elements, and
 * onDrawFrame reads them every frame to draw them as textured quads. Bitmaps released on any
 * thread are queued, and their textures are deleted at the start of the next frame.
 */
package com.renvinor.renderers;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.renvinor.components.Bounds;
import com.renvinor.components.CameraState;
import com.renvinor.components.Color;
import com.renvinor.components.Components;
import com.renvinor.components.Constraints;
import com.renvinor.components.EdgeInfo;
import com.renvinor.components.ImmutableMapPos;
import com.renvinor.components.MapPos;
import com.renvinor.components.Options;
import com.renvinor.components.Range;
import com.renvinor.components.TextureInfo;
import com.renvinor.components.Vector;
import com.renvinor.geometry.Line;
import com.renvinor.geometry.Marker;
import com.renvinor.geometry.Point;
import com.renvinor.geometry.VectorElement;
import com.renvinor.layers.Layer;
import com.renvinor.rasterlayers.RasterLayer;
import com.renvinor.rasterlayers.RasterLayer.TileDrawData;
import com.renvinor.style.LineStyle;
import com.renvinor.style.MarkerStyle;
import com.renvinor.style.PointStyle;
import com.renvinor.style.Style;
import com.renvinor.touchhandlers.MapTouchHandler;
import com.renvinor.touchhandlers.TouchHandler;
import com.renvinor.ui.Label;
import com.renvinor.ui.MapListener;
import com.renvinor.utils.Const;
import com.renvinor.utils.Matrix;
import com.renvinor.utils.Utils;
import com.renvinor.vectorlayers.VectorLayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renders the map and holds its camera. The camera is kept in internal coordinates (the base
 * projection's bounds span -500000..500000) as focus point on the map plane, zoom, tilt (degrees,
 * 90 looks straight down) and rotation (degrees); camera position, up vector and matrices
 * (column-major, as OpenGL) are derived from them. Other threads read the camera between
 * setGeneralLock(true) and setGeneralLock(false).
 */
public class MapRenderer implements GLSurfaceView.Renderer {
	/**
	 * Duration handed to the animation queue by zoom, tilt and rotate for each animated step.
	 */
	private static final int ANIMATION_DURATION = 500;
	/**
	 * Delay sent with the cull requests that follow camera moves; lifecycle, surface and teleport
	 * events request culls with delay 0 instead.
	 */
	private static final int CULL_DELAY = 50;
	/**
	 * Milliseconds over which a newly drawn tile's alpha rises from 0 to 1; 150 ms after its first
	 * frame a tile is drawn at alpha 0.5.
	 */
	private static final float TILE_FADE_TIME = 300;
	/** Fraction of the kinetic panning speed that is kept after each millisecond. */
	private static final double KINETIC_DECAY = 0.995;
	/** Kinetic panning stops below this speed, in pixels per millisecond. */
	private static final double KINETIC_MIN_SPEED = 0.01;
	/**
	 * Depth of the texture coordinate quad tree that onStartMapping builds and hands to the raster
	 * cull thread.
	 */
	private static final int TEX_COORDS_DEPTH = 5;
	/**
	 * Coordinates covering a whole texture, shared by the background image and sky quads; the
	 * buffer is direct because GL reads it as a client array.
	 */
	private static final FloatBuffer FULL_TEX_COORDS = floatBuffer(Utils.FULL_TEX_COORDS);

	private final Components components;
	private final Options options;
	/**
	 * The queue gets this renderer so it can apply animated values; onDrawFrame advances it once
	 * per frame.
	 */
	private final AnimationQueue animationQueue = new AnimationQueue(this);
	/**
	 * Must be reentrant: the update methods hold it while calling setFocus and updateCamera, and
	 * updateCamera locks it again.
	 */
	private final ReentrantLock generalLock = new ReentrantLock();
	/**
	 * Null until setView; requestRenderView copies it into a local and checks it before use.
	 */
	private GLSurfaceView view;

	// Camera state, guarded by generalLock
	private float focusX, focusY;
	/**
	 * Zoom 0 puts the camera at bestZoom0Distance from the focus; tilt 90 puts it straight above
	 * the focus.
	 */
	private float zoom = 0;
	private float tilt = 90;
	private float rotation = 0;
	/**
	 * Start at 1 so that the aspect ratio and bestZoom0Distance are defined, without dividing by
	 * zero, when the constructor builds the camera before onSurfaceChanged runs.
	 */
	private int width = 1, height = 1;
	/**
	 * Depends on the surface height, so every resize goes through updateCamera to keep the number
	 * of units per pixel at a given zoom.
	 */
	private float bestZoom0Distance;
	/**
	 * Draw distance the current far plane was built with; onDrawFrame rebuilds the camera when the
	 * option no longer matches it.
	 */
	private float cameraDrawDistance;
	private final double[] cameraPos = new double[3];
	/**
	 * Unit vector on the map plane pointing from the camera toward the focus.
	 */
	private float upX, upY;
	private final double[] modelviewMatrix = new double[16];
	private final float[] projectionMatrix = new float[16];
	private final double[] modelviewProjectionMatrix = new double[16];

	// Kinetic panning, guarded by generalLock
	private long lastTouchTime;
	/**
	 * Touch time at the last measured pan step; a speed is only computed when lastTouchTime has
	 * moved past it.
	 */
	private long lastPanTime;
	/**
	 * Internal units per millisecond, because the time differences come from MotionEvent event
	 * times.
	 */
	private double panSpeedX, panSpeedY;
	private boolean kineticPanning;
	private long lastKineticTime;

	/**
	 * These fields are volatile and set to null on stop, so readers copy them to locals and test
	 * the copy.
	 */
	private volatile RasterCullThread rasterCullThread;
	private volatile VectorCullThread vectorCullThread;
	private volatile TouchHandler touchHandler;

	// Selected element and its label, guarded by this
	private VectorElement selectedElement;
	/**
	 * Texture of the selected element's label; it is non-null exactly while selectedElement is
	 * non-null.
	 */
	private TextureInfo labelTexture;

	// GL thread state
	private volatile Bitmap skyBitmap, backgroundPlaneBitmap, backgroundImageBitmap;
	/**
	 * Keyed by bitmap identity, not equals. It is used only on the GL thread, so it has no lock.
	 */
	private final Map<Bitmap, Integer> bitmapTextures = new IdentityHashMap<Bitmap, Integer>();
	/**
	 * Filled from any thread under its own monitor and emptied by deleteReleasedTextures on the GL
	 * thread.
	 */
	private final List<Bitmap> releasedBitmaps = new ArrayList<Bitmap>();
	/**
	 * Replaced every frame by drawRasterLayers, so it holds fade start times only for tiles drawn
	 * in the previous frame.
	 */
	private Map<Long, Long> tileFadeStart = new HashMap<Long, Long>();
	/**
	 * Zero until the first frame, which therefore reports a dt of 0 to the listener.
	 */
	private long lastFrameTime;
	// Filled for each quad; GL reads client arrays during the draw call, so they can be reused
	private final FloatBuffer quadVertices = floatBuffer(new float[12]);
	/**
	 * Four corners with two coordinates each, matching the order of the vertices in drawQuad.
	 */
	private final FloatBuffer quadTexCoords = floatBuffer(new float[8]);

	public MapRenderer(Components components) {
		this.components = components;
		this.options = components.options;
		// Builds the matrices at once, with a 1x1 surface, so getters return valid values before
		// the first onSurfaceChanged.
		updateCamera();
	}

	public void setView(GLSurfaceView view) {
		this.view = view;
	}

	public void requestRenderView() {
		// Copied into a local because setView may run on another thread between the null check and
		// the call.
		GLSurfaceView view = this.view;
		if (view != null) {
			view.requestRender();
		}
	}

	/**
	 * Calls must pair on one thread; unlocking a ReentrantLock the thread does not hold throws
	 * IllegalMonitorStateException.
	 */
	public void setGeneralLock(boolean lock) {
		if (lock) {
			generalLock.lock();
		} else {
			generalLock.unlock();
		}
	}

	// ---- Lifecycle ----

	public void onStartMapping() {
		// The texture coordinate tree is complete before the raster cull thread that shares it is
		// created.
		TexCoordsQuadTreeNode texCoords = new TexCoordsQuadTreeNode(TEX_COORDS_DEPTH);
		texCoords.calculateTBOs(null);
		touchHandler = new MapTouchHandler(this, components);
		touchHandler.onStartMapping();
		rasterCullThread = new RasterCullThread(this, components, texCoords);
		vectorCullThread = new VectorCullThread(this, components);
		// Both threads are started before requestCulls(0) so that the first cull runs at once.
		rasterCullThread.startTasks();
		vectorCullThread.startTasks();
		requestCulls(0);
	}

	/**
	 * Pending animations and kinetic panning stop first, so no more camera changes queue culls.
	 */
	public void onStopMapping() {
		animationQueue.flush();
		stopKineticPanning();
		RasterCullThread rasterThread = rasterCullThread;
		VectorCullThread vectorThread = vectorCullThread;
		// The fields are cleared before the joins, so a concurrent layerChanged or requestCulls
		// finds null and adds no task to a thread that is exiting.
		rasterCullThread = null;
		vectorCullThread = null;
		if (touchHandler != null) {
			touchHandler.onStopMapping();
			touchHandler = null;
		}
		if (rasterThread != null) {
			rasterThread.exitThread();
			// Waits for each thread to finish after asking it to exit, so no cull is still running
			// when this method returns.
			rasterThread.joinThread();
		}
		if (vectorThread != null) {
			vectorThread.exitThread();
			vectorThread.joinThread();
		}
	}

	/**
	 * Cull the layer again, as its elements, tiles or visibility changed.
	 */
	public void layerChanged(Layer layer) {
		// Local copies keep a concurrent onStopMapping from nulling a field between the check and
		// the call. A layer that is neither raster nor vector only causes a redraw.
		RasterCullThread rasterThread = rasterCullThread;
		VectorCullThread vectorThread = vectorCullThread;
		if (layer instanceof RasterLayer && rasterThread != null) {
			rasterThread.addTask((RasterLayer) layer, 0);
		}
		if (layer instanceof VectorLayer && vectorThread != null) {
			vectorThread.addTask((VectorLayer<?>) layer, 0);
		}
		requestRenderView();
	}

	private void requestCulls(int delay) {
		// The raster thread gets one task with a null layer, while the vector thread gets one task
		// per vector layer.
		RasterCullThread rasterThread = rasterCullThread;
		VectorCullThread vectorThread = vectorCullThread;
		if (rasterThread != null) {
			rasterThread.addTask(null, delay);
		}
		if (vectorThread != null) {
			for (VectorLayer<?> layer : components.layers.getVectorLayers()) {
				vectorThread.addTask(layer, delay);
			}
		}
	}

	private void onCameraChanged() {
		// Called after the lock has been released, so listener code and render requests never run
		// while generalLock is held.
		MapListener listener = options.getMapListener();
		if (listener != null) {
			listener.onMapMovedInternal();
		}
		requestCulls(CULL_DELAY);
		requestRenderView();
	}

	// ---- Camera ----

	/**
	 * Derives camera position, up vector and matrices from focus, zoom, tilt and rotation.
	 */
	private void updateCamera() {
		// Callers may already hold the lock; reentrancy lets them change several camera values and
		// rebuild them as one step.
		generalLock.lock();
		try {
			// At this distance the visible height, 2·d·HALF_FOV_TAN_Y, is
			// height·1000000/DEFAULT_TILE_SIZE units, so one pixel covers
			// 1000000/DEFAULT_TILE_SIZE units at zoom 0.
			bestZoom0Distance = (float) (height * 1000000.0 / (Options.DEFAULT_TILE_SIZE * 2 * Const.HALF_FOV_TAN_Y));
			// Each zoom level halves the distance: zoom 2 puts the camera at a quarter of
			// bestZoom0Distance, and zoom 2.5 at about 1/5.66 of it.
			double distance = bestZoom0Distance / Math.pow(2, zoom);
			double tiltRad = Math.toRadians(tilt);
			double rotationRad = Math.toRadians(rotation);
			// Rotation 0 gives up (0, 1), facing +y; rotation 90 gives (-1, 0).
			upX = (float) -Math.sin(rotationRad);
			upY = (float) Math.cos(rotationRad);
			// The camera sits behind the focus, against the up vector, by distance·cos(tilt), at
			// height distance·sin(tilt). At tilt 30 that is 0.866·d back and 0.5·d high; at tilt
			// 90 it is almost 0 back and d high.
			double groundDistance = distance * Math.cos(tiltRad);
			cameraPos[0] = focusX - upX * groundDistance;
			cameraPos[1] = focusY - upY * groundDistance;
			cameraPos[2] = distance * Math.sin(tiltRad);

			// Recorded so that onDrawFrame can tell when the draw distance option has changed
			// since the far plane was built.
			cameraDrawDistance = options.getDrawDistance();
			Matrix.setLookAtM(modelviewMatrix, cameraPos[0], cameraPos[1], cameraPos[2], focusX, focusY, 0, upX, upY, 0);
			// Both planes follow the camera height, not its distance, so lowering the tilt brings
			// the near plane closer to the camera.
			double near = getNearPlane((float) cameraPos[2]);
			double far = getFarPlane((float) cameraPos[2]);
			// Half extents of the frustum on the near plane; the width follows the surface's
			// aspect ratio.
			double halfHeight = near * Const.HALF_FOV_TAN_Y;
			double halfWidth = halfHeight * getAspectRatio();
			// Element 11 of a column-major perspective matrix is the -1 that makes clip w equal to
			// -z in eye space. It is set, with every other entry zeroed, before the frustum call.
			java.util.Arrays.fill(projectionMatrix, 0);
			projectionMatrix[11] = -1;
			Matrix.frustumReinitializeM(projectionMatrix, -halfWidth, halfWidth, -halfHeight, halfHeight, near, far);
			// The float projection is widened to double so that it multiplies with the double
			// modelview; the product is projection × modelview.
			double[] projection = new double[16];
			for (int i = 0; i < 16; i++) {
				projection[i] = projectionMatrix[i];
			}
			Matrix.multiplyMM(modelviewProjectionMatrix, projection, modelviewMatrix);
			// The matrix is scaled as a whole (screen positions stay) so that w is 2000000 / 2^zoom at
			// the focus: RasterCullThread splits tiles of a zoom below the view's zoom there.
			for (int i = 0; i < 16; i++) {
				// At zoom 0 the focus lies bestZoom0Distance in front of the camera, so its w goes
				// from bestZoom0Distance to 2000000. At zoom 1 it is 1000000.
				modelviewProjectionMatrix[i] *= 2000000.0 / bestZoom0Distance;
			}
		} finally {
			generalLock.unlock();
		}
	}

	public double getNearPlane(float cameraZ) {
		// Half the camera height; screenToWorld and the frame drawing use the same planes.
		return cameraZ * 0.5;
	}

	public double getFarPlane(float cameraZ) {
		// A draw distance of 3 puts the far plane four camera heights away.
		return cameraZ * (1 + options.getDrawDistance());
	}

	public MapPos getCameraPos() {
		generalLock.lock();
		try {
			// Each getter returns a new object or a clone, so callers never share the arrays that
			// updateCamera overwrites.
			return new MapPos(cameraPos[0], cameraPos[1], cameraPos[2]);
		} finally {
			generalLock.unlock();
		}
	}

	public MapPos getFocusPoint() {
		generalLock.lock();
		try {
			return new MapPos(focusX, focusY, 0);
		} finally {
			generalLock.unlock();
		}
	}

	public Vector getUpVector() {
		generalLock.lock();
		try {
			return new Vector(upX, upY, 0);
		} finally {
			generalLock.unlock();
		}
	}

	/**
	 * Camera distance to the focus point at zoom 0, where the 1,000,000-unit world spans 256
	 * pixels on the screen. Other tile sizes pick their tile zoom by Options.getTileZoomLevelBias.
	 */
	public float getBestZoom0Distance() {
		generalLock.lock();
		try {
			return bestZoom0Distance;
		} finally {
			generalLock.unlock();
		}
	}

	public float getAspectRatio() {
		// Reads width and height without the lock; the locked methods call it while they hold
		// generalLock.
		return (float) width / height;
	}

	public double[] getModelviewMatrix() {
		generalLock.lock();
		try {
			return modelviewMatrix.clone();
		} finally {
			generalLock.unlock();
		}
	}

	public float[] getProjectionMatrix() {
		generalLock.lock();
		try {
			return projectionMatrix.clone();
		} finally {
			generalLock.unlock();
		}
	}

	public double[] getModelviewProjectionMatrix() {
		generalLock.lock();
		try {
			return modelviewProjectionMatrix.clone();
		} finally {
			generalLock.unlock();
		}
	}

	public CameraState getCameraState() {
		generalLock.lock();
		try {
			// The state carries the zoom only.
			return new CameraState(zoom);
		} finally {
			generalLock.unlock();
		}
	}

	public float getZoom() {
		generalLock.lock();
		try {
			return zoom;
		} finally {
			generalLock.unlock();
		}
	}

	public float getTilt() {
		generalLock.lock();
		try {
			return tilt;
		} finally {
			generalLock.unlock();
		}
	}

	public float getRotation() {
		generalLock.lock();
		try {
			return rotation;
		} finally {
			generalLock.unlock();
		}
	}

	private float clampZoom(float zoom) {
		Range range = components.constraints.getZoomRange();
		// Zoom is kept within the constraints' range; the other camera values go through their own
		// clamps.
		return Utils.toRange(zoom, range.min, range.max);
	}

	private float clampTilt(float tilt) {
		// The constraints give the tilt range in radians, while tilt is stored in degrees.
		Range range = components.constraints.getTiltRangeRad();
		return Utils.toRange(tilt, (float) Math.toDegrees(range.min), (float) Math.toDegrees(range.max));
	}

	/**
	 * Sets the focus within the map bounds. With seamless panning and the default bounds, x wraps
	 * around the world's edges instead.
	 */
	private void setFocus(float x, float y) {
		// Callers must hold generalLock, because this writes the focus without locking.
		Bounds bounds = components.constraints.getMapBoundsInternal();
		// Wrapping applies only when the bounds keep the default left and right edges.
		boolean seamless = options.isSeamlessHorizontalPan() && bounds.left == Constraints.DEFAULT_MAP_BOUNDS.left && bounds.right == Constraints.DEFAULT_MAP_BOUNDS.right;
		// An x of 520000 becomes -480000, and the visible tiles shift by -1000000 to match; one
		// world width is moved per call.
		if (seamless && x > 500000.0f) {
			x -= 1000000.0f;
			horizontalTeleport(false);
		} else if (seamless && x < -500000.0f) {
			x += 1000000.0f;
			horizontalTeleport(true);
		} else if (!seamless) {
			x = Utils.toRange(x, bounds.left, bounds.right);
		}
		focusX = x;
		// y is always clamped to the bounds, whether or not x wraps.
		focusY = Utils.toRange(y, bounds.bottom, bounds.top);
	}

	public void setFocusPoint(float x, float y) {
		// Stops a running pan animation of the queue before the focus is set directly.
		animationQueue.remove(AnimationQueue.PAN_ANIMATION);
		updateFocusPoint(x, y);
	}

	public void updateFocusPoint(float x, float y) {
		generalLock.lock();
		try {
			setFocus(x, y);
			updateCamera();
		} finally {
			generalLock.unlock();
		}
		onCameraChanged();
	}

	public void setZoom(float zoom) {
		animationQueue.remove(AnimationQueue.ZOOM_ANIMATION);
		updateZoom(zoom);
	}

	public void updateZoom(float zoom) {
		generalLock.lock();
		try {
			this.zoom = clampZoom(zoom);
			updateCamera();
		} finally {
			generalLock.unlock();
		}
		onCameraChanged();
	}

	public void zoom(float deltaZoom) {
		// The target is fixed when the call is made: from zoom 3.5 with delta 1 and a maximum of
		// 4, the animation runs to 4.
		animationQueue.add(AnimationQueue.ZOOM_ANIMATION, ANIMATION_DURATION, clampZoom(getZoom() + deltaZoom));
	}

	public void setTilt(float tilt) {
		animationQueue.remove(AnimationQueue.TILT_ANIMATION);
		updateTilt(tilt);
	}

	public void updateTilt(float tilt) {
		generalLock.lock();
		try {
			this.tilt = clampTilt(tilt);
			updateCamera();
		} finally {
			generalLock.unlock();
		}
		onCameraChanged();
	}

	public void tilt(float deltaTilt) {
		animationQueue.add(AnimationQueue.TILT_ANIMATION, ANIMATION_DURATION, clampTilt(getTilt() + deltaTilt));
	}

	public void setRotation(float rotation) {
		// Stops a running rotation animation before the rotation is set directly.
		animationQueue.remove(AnimationQueue.ROTATE_ANIMATION);
		updateRotation(rotation);
	}

	public void updateRotation(float rotation) {
		// When rotation is not allowed the call changes nothing and triggers no camera event.
		if (!components.constraints.isRotatable()) {
			return;
		}
		generalLock.lock();
		try {
			// The angle is stored as given; updateCamera only takes its sine and cosine.
			this.rotation = rotation;
			updateCamera();
		} finally {
			generalLock.unlock();
		}
		onCameraChanged();
	}

	public void rotate(float deltaRotation) {
		if (components.constraints.isRotatable()) {
			animationQueue.add(AnimationQueue.ROTATE_ANIMATION, ANIMATION_DURATION, getRotation() + deltaRotation);
		}
	}

	/**
	 * Moves the camera, keeping the current up vector.
	 */
	public void setLookAtParams(float cameraX, float cameraY, float cameraZ, float focusX, float focusY,
			boolean zoomChanged, boolean tiltChanged, boolean rotationChanged) {
		// Reads the up vector with its own lock before the other overload takes the lock again.
		Vector up = getUpVector();
		setLookAtParams(cameraX, cameraY, cameraZ, focusX, focusY, up.x, up.y, up.z, zoomChanged, tiltChanged, rotationChanged);
	}

	/**
	 * Moves the camera. Zoom, tilt and rotation are taken from the given camera only where the
	 * flags say they changed, and held to the constraints.
	 */
	public void setLookAtParams(float cameraX, float cameraY, float cameraZ, float focusX, float focusY,
			float upX, float upY, float upZ, boolean zoomChanged, boolean tiltChanged, boolean rotationChanged) {
		generalLock.lock();
		try {
			// Distance from the camera to the focus, which lies on the map plane (z = 0).
			double dx = cameraX - focusX, dy = cameraY - focusY;
			double distance = Math.sqrt(dx * dx + dy * dy + (double) cameraZ * cameraZ);
			if (zoomChanged) {
				// Inverts the zoom formula: a distance of bestZoom0Distance/4 gives log2(4) = zoom
				// 2.
				zoom = clampZoom((float) (Math.log(bestZoom0Distance / distance) / Math.log(2)));
			}
			if (tiltChanged) {
				// A camera straight above the focus gives asin(1) = tilt 90.
				tilt = clampTilt((float) Math.toDegrees(Math.asin(cameraZ / distance)));
			}
			if (rotationChanged && components.constraints.isRotatable()) {
				// Inverts upX = -sin(rotation), upY = cos(rotation): up (-1, 0) gives rotation 90.
				rotation = (float) Math.toDegrees(Math.atan2(-upX, upY));
			}
			// Only a pure pan feeds the kinetic speed, measured against the focus before it
			// changes.
			if (!zoomChanged && !tiltChanged && !rotationChanged) {
				measurePanSpeed(focusX - this.focusX, focusY - this.focusY);
			}
			setFocus(focusX, focusY);
			updateCamera();
		} finally {
			generalLock.unlock();
		}
		onCameraChanged();
	}

	private void measurePanSpeed(double dx, double dy) {
		// A step across the wrapped world edge is brought back to the short way: dx 990000 becomes
		// -10000.
		if (Math.abs(dx) > 500000) {
			dx -= Math.signum(dx) * 1000000;
		}
		long time = lastTouchTime;
		// Speed is only updated when a newer touch event has arrived. For example, 3000 units over
		// 20 ms gives 150 units per millisecond.
		if (time > lastPanTime) {
			panSpeedX = dx / (time - lastPanTime);
			panSpeedY = dy / (time - lastPanTime);
		}
		lastPanTime = time;
	}

	/**
	 * The view moved across the world's horizontal edge to the other side (left: across the left
	 * edge); the visible tiles move with it until the next cull.
	 */
	public void horizontalTeleport(boolean left) {
		// Tiles move by one world width in the same direction as the focus wrapped, so the picture
		// stays in place until the next cull.
		double dx = left ? 1000000.0 : -1000000.0;
		for (RasterLayer layer : components.layers.getRasterLayers()) {
			// A new list replaces the old one instead of editing it, so the GL thread can keep
			// iterating the list it already read.
			List<TileDrawData> moved = new ArrayList<TileDrawData>();
			for (TileDrawData tile : layer.getVisibleTiles()) {
				moved.add(new TileDrawData(tile.minX + dx, tile.minY, tile.maxX + dx, tile.maxY, tile.tileId, tile.texBuf));
			}
			layer.setVisibleTiles(moved);
		}
		requestCulls(0);
	}

	public void startKineticPanning() {
		if (!options.isKineticPanning()) {
			return;
		}
		generalLock.lock();
		try {
			// Keeps the speed measured during the last pan; the first frame's step is timed from
			// now.
			kineticPanning = true;
			lastKineticTime = System.currentTimeMillis();
		} finally {
			generalLock.unlock();
		}
		requestRenderView();
	}

	public void stopKineticPanning() {
		generalLock.lock();
		try {
			kineticPanning = false;
			// Zeroing the speed means a later start without a new pan measurement does not move
			// the map.
			panSpeedX = panSpeedY = 0;
		} finally {
			generalLock.unlock();
		}
	}

	/**
	 * Returning from inside the try still unlocks in finally, and it skips onCameraChanged when no
	 * kinetic panning is running.
	 */
	private void updateKineticPanning() {
		generalLock.lock();
		try {
			if (!kineticPanning) {
				return;
			}
			long time = System.currentTimeMillis();
			long dt = time - lastKineticTime;
			lastKineticTime = time;
			// The step is speed × elapsed milliseconds, so the distance covered does not depend on
			// the frame rate.
			setFocus((float) (focusX + panSpeedX * dt), (float) (focusY + panSpeedY * dt));
			updateCamera();
			// Decay follows elapsed time: a 16 ms frame keeps 0.995^16 ≈ 0.923 of the speed.
			double decay = Math.pow(KINETIC_DECAY, dt);
			panSpeedX *= decay;
			panSpeedY *= decay;
			// The stop threshold is in pixels, so it is converted to units at this zoom. With
			// DEFAULT_TILE_SIZE 256 at zoom 0, a pixel is 3906.25 units, and panning stops below
			// about 39 units per millisecond.
			double unitsPerPixel = 1000000.0 / (Options.DEFAULT_TILE_SIZE * Math.pow(2, zoom));
			if (Math.sqrt(panSpeedX * panSpeedX + panSpeedY * panSpeedY) < KINETIC_MIN_SPEED * unitsPerPixel) {
				kineticPanning = false;
			}
		} finally {
			generalLock.unlock();
		}
		onCameraChanged();
	}

	/**
	 * The point where the ray through the pixel (x from the left, y from the top) meets the
	 * plane at height z.
	 */
	public MapPos screenToWorld(float x, float y, float z) {
		generalLock.lock();
		try {
			// Camera axes are the rows of the modelview matrix.
			double ndcX = 2.0 * x / width - 1, ndcY = 1 - 2.0 * y / height;
			double tanY = Const.HALF_FOV_TAN_Y, tanX = tanY * getAspectRatio();
			// The ray direction is the forward axis plus the right and up axes scaled by the
			// pixel's offset on the view plane; the screen centre gives the forward axis alone.
			double dirX = -modelviewMatrix[2] + modelviewMatrix[0] * ndcX * tanX + modelviewMatrix[1] * ndcY * tanY;
			double dirY = -modelviewMatrix[6] + modelviewMatrix[4] * ndcX * tanX + modelviewMatrix[5] * ndcY * tanY;
			double dirZ = -modelviewMatrix[10] + modelviewMatrix[8] * ndcX * tanX + modelviewMatrix[9] * ndcY * tanY;
			// t solves cameraZ + dirZ·t = z. With tilt 90 at the screen centre, dir is (0, 0, -1)
			// and t equals the camera height, which hits the focus.
			double t = (z - cameraPos[2]) / dirZ;
			// The negated test also catches a ray parallel to the plane: dividing by a zero dirZ
			// gives negative infinity or NaN, and neither is greater than 0.
			if (!(t > 0) || t > getFarPlane((float) cameraPos[2])) {
				// Above the horizon: the point at the far plane
				t = getFarPlane((float) cameraPos[2]);
			}
			return new MapPos(cameraPos[0] + dirX * t, cameraPos[1] + dirY * t, z);
		} finally {
			generalLock.unlock();
		}
	}

	/**
	 * Screen position (x from the left, y from the top) of the point; z is the depth.
	 */
	public MapPos worldToScreen(float x, float y, float z) {
		generalLock.lock();
		try {
			double[] m = modelviewProjectionMatrix;
			// The matrix is column-major, so the clip coordinates use elements i, 4+i, 8+i and
			// 12+i. Its overall scale cancels out in the division by w.
			double w = m[3] * x + m[7] * y + m[11] * z + m[15];
			double ndcX = (m[0] * x + m[4] * y + m[8] * z + m[12]) / w;
			double ndcY = (m[1] * x + m[5] * y + m[9] * z + m[13]) / w;
			double ndcZ = (m[2] * x + m[6] * y + m[10] * z + m[14]) / w;
			// Normalised device coordinates from -1 to 1 map to pixels from 0 to width, with y
			// flipped so that it counts from the top.
			return new MapPos((ndcX + 1) / 2 * width, (1 - ndcY) / 2 * height, ndcZ);
		} finally {
			generalLock.unlock();
		}
	}

	// ---- Touch, clicks and selection ----

	public boolean onTouchEvent(MotionEvent event) {
		generalLock.lock();
		// Records the event time that measurePanSpeed uses to time pan steps.
		lastTouchTime = event.getEventTime();
		generalLock.unlock();
		Label label;
		// The label is read under the selection monitor but handled outside it, so its touch
		// handling never runs while the monitor is held.
		synchronized (this) {
			label = selectedElement != null ? selectedElement.getLabel() : null;
		}
		// An open label takes the touch before the map's touch handler does.
		if (label != null && label.onTouchEvent(event)) {
			return true;
		}
		TouchHandler handler = touchHandler;
		return handler != null && handler.onTouchEvent(event);
	}

	public void click(float x, float y) {
		click(x, y, false);
	}

	public void longClick(float x, float y) {
		click(x, y, true);
	}

	private void click(float x, float y, boolean longClick) {
		MapListener listener = options.getMapListener();
		VectorElement selected;
		float[] labelRect;
		synchronized (this) {
			selected = selectedElement;
			// The label rectangle is computed while the selection cannot change, so it belongs to
			// the same element that is reported.
			labelRect = selected != null ? getLabelRect(selected, labelTexture) : null;
		}
		// A click inside the shown label is reported as a label click, and nothing else happens.
		if (labelRect != null && x >= labelRect[0] && x <= labelRect[2] && y >= labelRect[1] && y <= labelRect[3]) {
			if (listener != null) {
				listener.onLabelClickedInternal(selected, longClick);
			}
			return;
		}
		MapPos worldPos = screenToWorld(x, y, 0);
		VectorElement element = pickElement(x, y, worldPos);
		if (element != null) {
			// Without a listener a short click shows the label and a long click does not; with
			// one, the listener decides.
			boolean showLabel = !longClick;
			if (listener != null) {
				listener.onVectorElementClickedInternal(element, longClick);
				showLabel = listener.showLabelOnVectorElementClick(element, longClick);
			}
			if (showLabel) {
				selectVectorElement(element);
			}
			return;
		}
		// A click that hits no element clears the selection and reports the map position in the
		// base layer's projection.
		deselectVectorElement();
		if (listener != null) {
			MapPos mapPos = components.layers.getBaseLayer().getProjection().fromInternal(worldPos.x, worldPos.y);
			listener.onMapClickedInternal(mapPos.x, mapPos.y, longClick);
		}
	}

	/**
	 * The visible element nearest to the click within its picking size: points and lines on the
	 * map plane, markers on the screen.
	 */
	private VectorElement pickElement(float x, float y, MapPos worldPos) {
		// Points and lines are measured in internal units. A point only counts within half its
		// pickingSize × 2^-zoom: at zoom 2, a pickingSize of 40000 gives a radius of 5000.
		float zoomScale = (float) Math.pow(2, -getZoom());
		float pixelsPerUnit0 = Options.DEFAULT_TILE_SIZE / 1000000.0f;
		VectorElement nearest = null;
		// An element whose distance stays at MAX_VALUE is never picked, and ties keep the element
		// found first.
		double nearestDistance = Double.MAX_VALUE;
		for (VectorLayer<?> layer : components.layers.getVectorLayers()) {
			if (!layer.isVisible()) {
				continue;
			}
			for (VectorElement element : layer.getVisibleElements()) {
				Style style = element.getActiveStyle();
				double distance = Double.MAX_VALUE;
				if (element instanceof Point && style instanceof PointStyle) {
					ImmutableMapPos pos = ((Point) element).getMapPos();
					double d = Math.hypot(worldPos.x - pos.x, worldPos.y - pos.y);
					distance = d <= ((PointStyle) style).pickingSize * zoomScale / 2 ? d : distance;
				} else if (element instanceof Line && style instanceof LineStyle) {
					for (EdgeInfo edge : ((Line) element).getEdgeInfo()) {
						if (edge.endPointMapPos != null) {
							double d = segmentDistance(worldPos, edge.pointMapPos, edge.endPointMapPos);
							// A line takes its nearest edge within the picking width.
							distance = d <= ((LineStyle) style).pickingWidth * zoomScale / 2 ? Math.min(distance, d) : distance;
						}
					}
				} else if (element instanceof Marker && style instanceof MarkerStyle) {
					TextureInfo textureInfo = ((MarkerStyle) style).textureInfo;
					ImmutableMapPos pos = ((Marker) element).getMapPos();
					MapPos screenPos = worldToScreen(pos.x, pos.y, 0);
					// Markers are tested on the screen against a box that scales with the image
					// size and the click tolerance.
					float tolerance = options.getMarkerClickTolerance() * 500000 * pixelsPerUnit0 / 2;
					double dx = Math.abs(x - screenPos.x), dy = Math.abs(y - screenPos.y);
					if (dx <= textureInfo.width * tolerance && dy <= textureInfo.height * tolerance) {
						// The pixel distance is turned into internal units at this zoom, so it can
						// be compared with points and lines.
						distance = Math.hypot(dx, dy) / pixelsPerUnit0 * zoomScale;
					}
				}
				if (distance < nearestDistance) {
					nearestDistance = distance;
					nearest = element;
				}
			}
		}
		return nearest;
	}

	private static double segmentDistance(MapPos p, ImmutableMapPos a, ImmutableMapPos b) {
		double abX = b.x - a.x, abY = b.y - a.y;
		double lengthSquared = abX * abX + abY * abY;
		// t is the projection of p onto the segment as a fraction of its length. A zero-length
		// segment measures to a.
		double t = lengthSquared > 0 ? ((p.x - a.x) * abX + (p.y - a.y) * abY) / lengthSquared : 0;
		// Clamping keeps the nearest point on the segment. For a (0,0), b (10,0) and p (15,3), t
		// is 1.5, clamped to 1, giving hypot(5, 3) ≈ 5.83.
		t = Math.max(0, Math.min(1, t));
		return Math.hypot(p.x - (a.x + abX * t), p.y - (a.y + abY * t));
	}

	/**
	 * Shows the element's label.
	 */
	public void selectVectorElement(VectorElement element) {
		// The previous selection is cleared first, which queues its label bitmap for release; an
		// element without a label leaves nothing selected.
		deselectVectorElement();
		Label label = element.getLabel();
		if (label == null) {
			return;
		}
		// The label is rendered outside the monitor; only the swap of the fields is synchronized.
		TextureInfo texture = label.drawMarkerLabel();
		float[] rect = getLabelRect(element, texture);
		synchronized (this) {
			selectedElement = element;
			labelTexture = texture;
		}
		// The label is anchored at its horizontal centre, with y measured from the bottom of the
		// screen.
		label.onShow(view, (rect[0] + rect[2]) / 2, height - rect[3]);
		requestRenderView();
	}

	/**
	 * Hides the label of the selected element.
	 */
	public void deselectVectorElement() {
		VectorElement element;
		synchronized (this) {
			element = selectedElement;
			if (element == null) {
				return;
			}
			// The bitmap is queued before the fields are cleared, so the GL thread deletes its
			// texture on the next frame.
			releaseBitmap(labelTexture.bitmap);
			selectedElement = null;
			labelTexture = null;
		}
		// The label is hidden outside the monitor, using the element taken while the monitor was
		// held.
		element.getLabel().onHide(view);
		requestRenderView();
	}

	/**
	 * Screen rectangle (left, top, right, bottom) of the label, with the tip of its pointer at the
	 * element; above a marker's image.
	 */
	private float[] getLabelRect(VectorElement element, TextureInfo texture) {
		ImmutableMapPos pos;
		float offset = 0;
		// Any element that is neither a marker nor a point is cast to Line, which throws
		// ClassCastException for other types.
		if (element instanceof Marker) {
			pos = ((Marker) element).getMapPos();
			Style style = element.getActiveStyle();
			if (style instanceof MarkerStyle) {
				// Lifts a marker's label by half the marker image's height, converted with the
				// same size factor used for drawing.
				offset = ((MarkerStyle) style).textureInfo.height * 500000 * Options.DEFAULT_TILE_SIZE / 1000000.0f / 2;
			}
		} else if (element instanceof Point) {
			pos = ((Point) element).getMapPos();
		} else {
			pos = ((Line) element).getLabelMapPos();
		}
		MapPos screenPos = worldToScreen(pos.x, pos.y, 0);
		float bottom = screenPos.y - offset;
		// A screen position of (200, 300) with a 100×40 label and no offset gives the rectangle
		// (150, 260, 250, 300).
		return new float[] { screenPos.x - texture.width / 2, bottom - texture.height, screenPos.x + texture.width / 2, bottom };
	}

	// ---- Bitmaps of the options ----

	public void setSkyBitmap(Bitmap bitmap) {
		// The old bitmap's texture is queued for deletion before the new bitmap replaces it.
		releaseBitmap(skyBitmap);
		skyBitmap = bitmap;
		requestRenderView();
	}

	public void setBackgroundPlaneBitmap(Bitmap bitmap) {
		releaseBitmap(backgroundPlaneBitmap);
		backgroundPlaneBitmap = bitmap;
		requestRenderView();
	}

	public void setBackgroundImageBitmap(Bitmap bitmap) {
		releaseBitmap(backgroundImageBitmap);
		backgroundImageBitmap = bitmap;
		requestRenderView();
	}

	/**
	 * The texture of the bitmap is deleted on the GL thread.
	 */
	private void releaseBitmap(Bitmap bitmap) {
		// A null bitmap is ignored; a bitmap that was never drawn simply has no texture to delete.
		if (bitmap != null) {
			synchronized (releasedBitmaps) {
				releasedBitmaps.add(bitmap);
			}
		}
	}

	// ---- Drawing (GL thread) ----

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Vector and raster quads are drawn in order with blending and no depth test.
		gl.glDisable(GL10.GL_DITHER);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glEnable(GL10.GL_BLEND);
		// Bitmaps have premultiplied alpha
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		// Texture names of a lost context are no longer valid
		components.textureMemoryCache.onStartMapping();
		bitmapTextures.clear();
		synchronized (releasedBitmaps) {
			releasedBitmaps.clear();
		}
		// Clearing the fade starts makes every tile fade in again, and the cull at delay 0 refills
		// the layers.
		tileFadeStart.clear();
		requestCulls(0);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// The surface size is stored under the lock and the camera rebuilt, since
		// bestZoom0Distance and the aspect ratio depend on it.
		gl.glViewport(0, 0, width, height);
		generalLock.lock();
		try {
			this.width = width;
			this.height = height;
			updateCamera();
		} finally {
			generalLock.unlock();
		}
		MapListener listener = options.getMapListener();
		if (listener != null) {
			listener.onSurfaceChanged(gl, width, height);
		}
		requestCulls(0);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		long time = System.currentTimeMillis();
		// dt is in seconds for the listener and is 0 on the first frame.
		float dt = lastFrameTime == 0 ? 0 : (time - lastFrameTime) / 1000.0f;
		lastFrameTime = time;
		// Animations and kinetic panning move the camera before this frame reads it.
		animationQueue.update();
		updateKineticPanning();
		if (options.getDrawDistance() != cameraDrawDistance) {
			// The far plane follows the draw distance
			updateCamera();
			requestCulls(0);
		}
		MapListener listener = options.getMapListener();

		Color clearColor = options.getClearColor();
		gl.glClearColor(clearColor.r, clearColor.g, clearColor.b, clearColor.a);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		// Textures of released bitmaps are deleted before any drawing, so a replaced bitmap's
		// texture does not outlive its replacement.
		deleteReleasedTextures(gl);

		Bitmap backgroundImage = backgroundImageBitmap;
		if (options.getBackgroundImageDrawMode() == Options.DRAW_BITMAP && backgroundImage != null) {
			// With identity matrices the corners -1..1 cover the whole viewport.
			loadScreenMatrices(gl, false);
			drawQuad(gl, getTexture(gl, backgroundImage), new float[] { -1, -1, 0, 1, -1, 0, -1, 1, 0, 1, 1, 0 }, FULL_TEX_COORDS, null, 1);
		}
		if (listener != null) {
			listener.onDrawFrameBefore3D(gl, dt);
		}

		double[] camera;
		float upX, upY, far, zoom;
		float[] modelview = new float[16];
		// The camera is read once under the lock, so every layer in this frame sees the same
		// position and matrices.
		generalLock.lock();
		try {
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadMatrixf(projectionMatrix, 0);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			for (int i = 0; i < 16; i++) {
				// glLoadMatrixf takes floats, so the double modelview is narrowed; the float copy
				// is also handed to drawVectorLayers.
				modelview[i] = (float) modelviewMatrix[i];
			}
			gl.glLoadMatrixf(modelview, 0);
			camera = cameraPos.clone();
			upX = this.upX;
			upY = this.upY;
			far = (float) getFarPlane((float) cameraPos[2]);
			zoom = this.zoom;
		} finally {
			generalLock.unlock();
		}

		Bitmap sky = skyBitmap;
		if (options.getSkyDrawMode() == Options.DRAW_BITMAP && sky != null) {
			// A band standing on the ground far ahead of the camera, skyOffset camera heights high
			float distance = far * 0.9f;
			float centerX = (float) camera[0] + upX * distance, centerY = (float) camera[1] + upY * distance;
			// The band's right vector is perpendicular to up with length 2·distance, so the band
			// is 4·distance wide.
			float rightX = upY * distance * 2, rightY = -upX * distance * 2;
			float top = (float) camera[2] * options.getSkyOffset();
			drawQuad(gl, getTexture(gl, sky), new float[] { centerX - rightX, centerY - rightY, 0, centerX + rightX, centerY + rightY, 0,
					centerX - rightX, centerY - rightY, top, centerX + rightX, centerY + rightY, top }, FULL_TEX_COORDS, null, 1);
		}

		int planeMode = options.getBackgroundPlaneDrawMode();
		Bitmap planeBitmap = backgroundPlaneBitmap;
		if (planeMode == Options.DRAW_COLOR || (planeMode == Options.DRAW_BITMAP && planeBitmap != null)) {
			// A square of side 2·far centred under the camera covers everything up to the far
			// plane.
			float minX = (float) camera[0] - far, minY = (float) camera[1] - far;
			float maxX = (float) camera[0] + far, maxY = (float) camera[1] + far;
			float[] vertices = new float[] { minX, minY, 0, maxX, minY, 0, minX, maxY, 0, maxX, maxY, 0 };
			if (planeMode == Options.DRAW_COLOR) {
				drawQuad(gl, 0, vertices, null, options.getBackgroundPlaneColor(), 1);
			} else {
				// The bitmap repeats once per tile of the current zoom level
				float repeat = (float) (1000000.0 / Math.pow(2, Math.floor(zoom)));
				drawQuad(gl, getTexture(gl, planeBitmap), vertices, quadTexCoords(new float[] { minX / repeat, -minY / repeat, maxX / repeat, -minY / repeat,
						minX / repeat, -maxY / repeat, maxX / repeat, -maxY / repeat }), null, 1);
			}
		}

		// Pending tile textures are uploaded before the raster layers look them up.
		components.textureMemoryCache.uploadTextures(gl);
		drawRasterLayers(gl, time);
		drawVectorLayers(gl, zoom, modelview);
		drawLabel(gl);

		if (listener != null) {
			listener.onDrawFrameAfter3D(gl, dt);
		}
	}

	private void drawRasterLayers(GL10 gl, long time) {
		// Only tiles drawn in this frame carry their start time into the next frame, so a tile
		// that leaves the view fades in again when it returns.
		Map<Long, Long> fadeStart = new HashMap<Long, Long>();
		boolean fading = false;
		for (RasterLayer layer : components.layers.getRasterLayers()) {
			if (!layer.isVisible()) {
				continue;
			}
			for (TileDrawData tile : layer.getVisibleTiles()) {
				int texture = components.textureMemoryCache.getWithoutMod(tile.tileId);
				// Tiles whose texture is not in the cache are skipped and do not start fading.
				if (texture == 0) {
					continue;
				}
				float alpha = 1;
				if (options.isTileFading()) {
					Long start = tileFadeStart.get(tile.tileId);
					start = start != null ? start : time;
					fadeStart.put(tile.tileId, start);
					// For example, 150 ms after a tile's first frame its alpha is 0.5.
					alpha = Math.min(1, (time - start) / TILE_FADE_TIME);
					fading |= alpha < 1;
				}
				float minX = (float) tile.minX, minY = (float) tile.minY, maxX = (float) tile.maxX, maxY = (float) tile.maxY;
				drawQuad(gl, texture, new float[] { minX, minY, 0, maxX, minY, 0, minX, maxY, 0, maxX, maxY, 0 }, tile.texBuf, null, alpha);
			}
		}
		tileFadeStart = fadeStart;
		// Renders are requested while any tile is still fading, so the fade runs without other
		// redraw triggers.
		if (fading) {
			requestRenderView();
		}
	}

	private void drawVectorLayers(GL10 gl, float zoom, float[] modelview) {
		// Internal units of one size unit at this zoom
		float scale = (float) (500000 / Math.pow(2, zoom));
		for (VectorLayer<?> layer : components.layers.getVectorLayers()) {
			if (!layer.isVisible()) {
				continue;
			}
			for (VectorElement element : layer.getVisibleElements()) {
				Style style = element.getActiveStyle();
				if (element instanceof Point && style instanceof PointStyle) {
					drawPoint(gl, ((Point) element).getMapPos(), (PointStyle) style, scale);
				} else if (element instanceof Line && style instanceof LineStyle) {
					drawLine(gl, (Line) element, (LineStyle) style, scale);
				} else if (element instanceof Marker && style instanceof MarkerStyle) {
					// Faces the camera: spans the camera's right and up axes
					TextureInfo textureInfo = ((MarkerStyle) style).textureInfo;
					ImmutableMapPos pos = ((Marker) element).getMapPos();
					float halfWidth = textureInfo.width * scale / 2, halfHeight = textureInfo.height * scale / 2;
					// Rows 0 and 1 of the column-major modelview are the camera's right and up
					// axes, scaled here to half the marker's size.
					float rx = modelview[0] * halfWidth, ry = modelview[4] * halfWidth, rz = modelview[8] * halfWidth;
					float ux = modelview[1] * halfHeight, uy = modelview[5] * halfHeight, uz = modelview[9] * halfHeight;
					drawQuad(gl, getTexture(gl, textureInfo.bitmap), new float[] {
							pos.x - rx - ux, pos.y - ry - uy, -rz - uz, pos.x + rx - ux, pos.y + ry - uy, rz - uz,
							pos.x - rx + ux, pos.y - ry + uy, -rz + uz, pos.x + rx + ux, pos.y + ry + uy, rz + uz },
							quadTexCoords(textureInfo.texCoords), style.color, 1);
				}
			}
		}
	}

	private void drawPoint(GL10 gl, ImmutableMapPos pos, PointStyle style, float scale) {
		TextureInfo textureInfo = style.textureInfo;
		// Points are flat squares on the map plane, centred on the position and sized in the same
		// units as markers.
		float halfWidth = textureInfo.width * scale / 2, halfHeight = textureInfo.height * scale / 2;
		drawQuad(gl, getTexture(gl, textureInfo.bitmap), new float[] { pos.x - halfWidth, pos.y - halfHeight, 0, pos.x + halfWidth, pos.y - halfHeight, 0,
				pos.x - halfWidth, pos.y + halfHeight, 0, pos.x + halfWidth, pos.y + halfHeight, 0 }, quadTexCoords(textureInfo.texCoords), style.color, 1);
	}

	private void drawLine(GL10 gl, Line line, LineStyle style, float scale) {
		TextureInfo textureInfo = style.textureInfo;
		int texture = getTexture(gl, textureInfo.bitmap);
		float halfWidth = textureInfo.width * scale / 2;
		for (EdgeInfo edge : line.getEdgeInfo()) {
			if (edge.endPointMapPos == null) {
				continue;
			}
			ImmutableMapPos start = edge.pointMapPos, end = edge.endPointMapPos;
			// The offset is perpendicular to the edge, with length halfWidth; it is built from
			// edge.length rather than recomputed from the end points.
			float nx = -(end.y - start.y) / edge.length * halfWidth, ny = (end.x - start.x) / edge.length * halfWidth;
			// Across the line u goes over the texture; along it v stretches over the edge or repeats
			float v = style.stretchMode ? 1 : edge.length / (textureInfo.height * scale);
			drawQuad(gl, texture, new float[] { start.x - nx, start.y - ny, 0, start.x + nx, start.y + ny, 0, end.x - nx, end.y - ny, 0, end.x + nx, end.y + ny, 0 },
					quadTexCoords(new float[] { 0, 0, 1, 0, 0, v, 1, v }), style.color, 1);
		}
		// The point style is drawn after all segments, at the start point of each edge.
		if (style.pointStyle != null) {
			for (EdgeInfo edge : line.getEdgeInfo()) {
				drawPoint(gl, edge.pointMapPos, style.pointStyle, scale);
			}
		}
	}

	private void drawLabel(GL10 gl) {
		VectorElement element;
		TextureInfo texture;
		synchronized (this) {
			element = selectedElement;
			if (element == null) {
				return;
			}
			// A dirty label is redrawn under the monitor, and its old bitmap is queued for texture
			// deletion.
			if (element.getLabel().isDirty()) {
				releaseBitmap(labelTexture.bitmap);
				labelTexture = element.getLabel().drawMarkerLabel();
			}
			texture = labelTexture;
		}
		float[] rect = getLabelRect(element, texture);
		// The label is drawn last, in pixel coordinates over the 3D scene.
		loadScreenMatrices(gl, true);
		// With y growing downward, the bottom-left corner is (rect[0], rect[3]).
		drawQuad(gl, getTexture(gl, texture.bitmap), new float[] { rect[0], rect[3], 0, rect[2], rect[3], 0, rect[0], rect[1], 0, rect[2], rect[1], 0 },
				quadTexCoords(texture.texCoords), null, 1);
	}

	/**
	 * Projection for drawing on the screen: pixels from the top left, or -1..1 on both axes.
	 */
	private void loadScreenMatrices(GL10 gl, boolean pixels) {
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		if (pixels) {
			// Swapping bottom and top in glOrthof puts y = 0 at the top of the screen. Without
			// this, identity matrices map -1..1 to the viewport.
			gl.glOrthof(0, width, height, 0, -1, 1);
		}
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	/**
	 * Draws a quad given by its corners bottom left, bottom right, top left, top right; texture 0
	 * draws it in the colour alone.
	 */
	private void drawQuad(GL10 gl, int texture, float[] vertices, FloatBuffer texCoords, Color color, float alpha) {
		if (texture != 0) {
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
			// The texture coordinate pointer is set only for textured quads.
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
		} else {
			gl.glDisable(GL10.GL_TEXTURE_2D);
		}
		// The colour's alpha is multiplied by the fade alpha; a null colour means white.
		float a = (color != null ? color.a : 1) * alpha;
		// Premultiplied alpha
		gl.glColor4f((color != null ? color.r : 1) * a, (color != null ? color.g : 1) * a, (color != null ? color.b : 1) * a, a);
		// The corners are copied into the shared vertex buffer. The strip order bottom left,
		// bottom right, top left, top right gives two triangles.
		quadVertices.put(vertices).position(0);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, quadVertices);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}

	/**
	 * Texture coordinates of the next quad's corners, in the buffer that drawQuad reads them from.
	 */
	private FloatBuffer quadTexCoords(float[] values) {
		// The same buffer is returned on every call, so each result must be drawn before the next
		// call overwrites it.
		quadTexCoords.put(values).position(0);
		return quadTexCoords;
	}

	private static FloatBuffer floatBuffer(float[] values) {
		// GL client arrays need direct buffers in native byte order.
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}

	/**
	 * GL texture of the bitmap, uploaded on first use; 0 for no bitmap.
	 */
	private int getTexture(GL10 gl, Bitmap bitmap) {
		if (bitmap == null) {
			return 0;
		}
		Integer texture = bitmapTextures.get(bitmap);
		if (texture == null) {
			// The bitmap is uploaded once as a power-of-two copy with mipmaps; later frames reuse
			// the cached texture name.
			texture = Utils.buildMipmaps(gl, Utils.powerOfTwoBitmap(bitmap));
			bitmapTextures.put(bitmap, texture);
		}
		return texture;
	}

	private void deleteReleasedTextures(GL10 gl) {
		// Holding the list's monitor keeps other threads from adding bitmaps while it is being
		// emptied.
		synchronized (releasedBitmaps) {
			for (Bitmap bitmap : releasedBitmaps) {
				Integer texture = bitmapTextures.remove(bitmap);
				if (texture != null) {
					Utils.deleteTexture(gl, texture);
				}
			}
			releasedBitmaps.clear();
		}
	}
}

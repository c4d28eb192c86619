/*
 * Runs a low-priority background thread that recomputes which elements of vector layers are
 * visible, on request and after a per-layer delay. Callers queue layers with addTask, which is
 * ignored until startTasks has run; each loop pass takes every task that is due, or waits on the
 * thread's own monitor until the next due time or a notify. For a due batch it copies the camera
 * state under the renderer's general lock, calls the pool's cancelWithTags with the batch, and
 * projects the view frustum onto the z = 0 plane. The resulting envelope and camera state then go
 * to each visible layer's calculateVisibleElements. Shutdown is exitThread followed by joinThread.
 */
package com.renvinor.renderers;

import com.renvinor.components.CameraState;
import com.renvinor.components.Components;
import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.components.MutableMapPos;
import com.renvinor.components.MutableVector;
import com.renvinor.components.Vector;
import com.renvinor.tasks.CancelableThreadPool;
import com.renvinor.utils.Const;
import com.renvinor.utils.GeomUtils;
import com.renvinor.vectorlayers.VectorLayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class VectorCullThread extends Thread {

    private static final float VECTOR_FRUSTUM_COEF = 2.0f;

	// Task class
	private static class PendingLayerTask {
	    final VectorLayer<?> layer;
		/**
		 * Not final so that a repeat request for the same layer can move the task earlier instead
		 * of adding a second entry.
		 */
		long dueTime;

		PendingLayerTask(VectorLayer<?> layer, long dueTime) {
			this.layer = layer;
			this.dueTime = dueTime;
		}
	};
			
	private MapRenderer mapRenderer;
	private CancelableThreadPool vectorTaskPool;
	
	// Camera state copy
	private MapPos cameraPos;
	private MapPos focusPoint;
	private Vector upVector;
	private double near;
	private double far;
	private float aspect;
	private CameraState camera;
	
	// Temporary parameters for frustum envelope calculation
	private MutableVector dirVector = new MutableVector();
	private MutableVector newUpVector = new MutableVector();
	private MutableVector rightVector = new MutableVector();
	private MutableMapPos farCenter = new MutableMapPos();
	private MutableMapPos farCorner = new MutableMapPos();
	private MutableMapPos bottomLeft = new MutableMapPos();
	private MutableMapPos topRight = new MutableMapPos();
	private MutableVector[] dirVectors = { new MutableVector(), new MutableVector() };
	private MutableVector[] upVectors = { new MutableVector(), new MutableVector() };
	private MutableVector[] rightVectors = { new MutableVector(), new MutableVector() };

	// State and tasks
	private volatile boolean started;
	private volatile boolean stop;
	/**
	 * Guarded by this object's monitor, like started and stop; holds at most one task per layer,
	 * in insertion order.
	 */
	private List<PendingLayerTask> layerTasks = new LinkedList<PendingLayerTask>();
	
	public VectorCullThread(MapRenderer mapRenderer, Components components) {
		this.mapRenderer = mapRenderer;
		this.vectorTaskPool = components.vectorTaskPool;

		// low priority for this thread
		setPriority(Thread.MIN_PRIORITY);
		// The fields are assigned before start, so the new thread sees them.
		start();
	}
	
	public void startTasks() {
		// Start processing tasks
	    synchronized (this) {
	        started = true;
	        notify();
	    }
	}
	
    /**
     * Counts only queued tasks; layers already taken into a batch that is still being culled are
     * not counted.
     */
    public boolean isEmptyTaskList() {
        synchronized (this) {
            return layerTasks.isEmpty();
        }
    }

	public void addTask(VectorLayer<?> layer, int delay) {
		// The due time is fixed from the call time, before any wait for the lock.
		long dueTime = System.currentTimeMillis() + delay;
		synchronized (this) {
			// Requests made before startTasks are dropped, not queued.
			if (!started) {
			    return;
			}
			for (PendingLayerTask task : layerTasks) {
				if (task.layer == layer) {
					// Update due time, keep in same place
					task.dueTime = Math.min(task.dueTime, dueTime);
					// Wakes run so it recomputes its wait from the new due time.
					notify();
					return;
				}
			}
			layerTasks.add(new PendingLayerTask(layer, dueTime));
			notify();
		}
	}
	
	@Override
	public void run() {
		List<VectorLayer<?>> layers = new ArrayList<VectorLayer<?>>();

		// Checked only between passes, so a batch already culling finishes before the thread
		// exits.
		while (!stop) {
			long nextWakeupDelay = Long.MAX_VALUE;
			long currentTime = System.currentTimeMillis();
			
			layers.clear();
			synchronized (this) {
				for (Iterator<PendingLayerTask> it = layerTasks.iterator(); it.hasNext(); ) {
					PendingLayerTask task = it.next();
					// With currentTime 500, a task due at 501 counts as due; one due at 502 gives
					// a wait of 2 ms.
					if (task.dueTime <= currentTime + 1) {
					    // 1 ms accuracy is enough
						layers.add(task.layer);
						it.remove();
					} else {
						nextWakeupDelay = Math.min(nextWakeupDelay, task.dueTime - currentTime);
					}
				}
			}
			
			if (layers.isEmpty()) {
				// Wait for next task
				synchronized (this) {
				    try {
				        // A timeout of 0 waits until addTask, startTasks or exitThread calls
				        // notify. Spurious wakeups only cause one more pass of the loop.
				        // A task or stop that came since the list was read skips the endless wait.
				        if (!stop && (nextWakeupDelay != Long.MAX_VALUE || layerTasks.isEmpty())) {
				            wait(nextWakeupDelay == Long.MAX_VALUE ? 0 : nextWakeupDelay);
				        }
				    }
				    catch (InterruptedException ex) {
				    }
				}
				continue;
			}
			
			// Capture camera state
			captureCameraState();

			// run the task
			vectorTaskPool.cancelWithTags(layers);
			cullLayers(layers);
		}
	}
	
	/**
	 * Setting the flag under the lock and notifying ends a wait at once instead of at the next due
	 * time.
	 */
	public void exitThread() {
		synchronized (this) {
			stop = true;
			notify();
		}
	}

	/**
	 * Blocks until run returns, so it must follow exitThread. If interrupted it returns without
	 * clearing the references.
	 */
	public void joinThread() {
	    try {
	        join();
	    }
	    catch (InterruptedException ex) {
	        return;
	    }
        mapRenderer = null; // clear references
        vectorTaskPool = null;
	}
	
	private void captureCameraState() {
		// Capture full camera state within lock to ensure consistency
		mapRenderer.setGeneralLock(true);
		try {
			cameraPos = mapRenderer.getCameraPos();
			focusPoint = mapRenderer.getFocusPoint();
			upVector = mapRenderer.getUpVector();
			// Both planes depend on camera height, so they are read under the same lock as the
			// position.
			near = mapRenderer.getNearPlane(cameraPos.z);
			far = mapRenderer.getFarPlane(cameraPos.z);
			aspect = mapRenderer.getAspectRatio();
			camera = mapRenderer.getCameraState();
		}
		finally {
			mapRenderer.setGeneralLock(false);
		}
	}
	
	/**
	 * Uses the fields filled by captureCameraState, so it must run after it. The half-width at
	 * each plane is the half-height times aspect, e.g. 1.5 times for aspect 1.5.
	 */
	private Envelope calculateFrustumEnvelope() {
		// Calculate dimensions of view frustum, we need envelope of two planes (near and far, for the same viewport aspect ratio)
		double halfFovYNear = Const.HALF_FOV_TAN_Y * near;
		double halfFovXNear = halfFovYNear * aspect;
		double halfFovYFar = Const.HALF_FOV_TAN_Y * far;
		double halfFovXFar = halfFovYFar * aspect;
		
		// Set default values
		bottomLeft.setCoords(500000.0, 500000.0);
		topRight.setCoords(-500000.0, -500000.0);

		// Calculate frustum vectors and dimensions
		dirVector.setCoords(focusPoint.x - cameraPos.x, focusPoint.y - cameraPos.y, focusPoint.z - cameraPos.z);
		dirVector.normalize3D();
		dirVectors[0].setCoords(dirVector.x * near, dirVector.y * near, dirVector.z * near);
		dirVectors[1].setCoords(dirVector.x * far, dirVector.y * far, dirVector.z * far);
		// Cross product up × dir gives the sideways axis, normalized below.
		rightVector.setCoords(
				upVector.y * dirVector.z - upVector.z * dirVector.y,
				upVector.z * dirVector.x - upVector.x * dirVector.z,
				upVector.x * dirVector.y - upVector.y * dirVector.x);
		rightVector.normalize3D();
		rightVectors[0].setCoords(rightVector.x * halfFovXNear, rightVector.y * halfFovXNear, rightVector.z * halfFovXNear);
		rightVectors[1].setCoords(rightVector.x * halfFovXFar, rightVector.y * halfFovXFar, rightVector.z * halfFovXFar);
		// right × dir gives an up axis at right angles to the view direction, even when the given
		// up vector is not.
		newUpVector.setCoords(
				rightVector.y * dirVector.z - rightVector.z * dirVector.y,
				rightVector.z * dirVector.x - rightVector.x * dirVector.z,
				rightVector.x * dirVector.y - rightVector.y * dirVector.x);
		newUpVector.normalize3D();
		upVectors[0].setCoords(newUpVector.x * halfFovYNear, newUpVector.y * halfFovYNear, newUpVector.z * halfFovYNear);
		upVectors[1].setCoords(newUpVector.x * halfFovYFar, newUpVector.y * halfFovYFar, newUpVector.z * halfFovYFar);
	
		// Project frustum edges to the ground plane
		MutableMapPos point1 = new MutableMapPos();
		MutableMapPos point2 = new MutableMapPos();
		List<MapPos> points = new ArrayList<MapPos>(12);
		for (int i = 0; i < 12; i++) {
			// Construct line corresponding to each edge of view frustum
			// (corner index bits: 1 = right, 2 = up, 4 = far plane; axis is the bit varying along the edge)
			int axis = (i >> 2) & 3;
			// For i = 6, axis is 1 and (i & 2) << 1 gives ind1 = 4 and ind2 = 6: a far-plane edge
			// along the up axis with the right offset fixed.
			int ind1 = (i & 1) << ((4 - axis) >> 2) | (i & 2) << ((5 - axis) >> 2);
			int ind2 = ind1 | (1 << axis);
			point1.setCoords(cameraPos);
			// ind >> 2 is 0 for near-plane corners and 1 for far-plane corners, as ind never
			// exceeds 7.
			point1.add(dirVectors[ind1 >> 2]);
			if ((ind1 & 1) != 0) {
				point1.subtract(rightVectors[ind1 >> 2]);
			} else {
				point1.add(rightVectors[ind1 >> 2]);
			}
			if ((ind1 & 2) != 0) {
				point1.subtract(upVectors[ind1 >> 2]);
			} else {
				point1.add(upVectors[ind1 >> 2]);
			}
			point2.setCoords(cameraPos);
			point2.add(dirVectors[ind2 >> 2]);
			if ((ind2 & 1) != 0) {
				point2.subtract(rightVectors[ind2 >> 2]);
			} else {
				point2.add(rightVectors[ind2 >> 2]);
			}
			if ((ind2 & 2) != 0) {
				point2.subtract(upVectors[ind2 >> 2]);
			} else {
				point2.add(upVectors[ind2 >> 2]);
			}

			// Calculate input (ray) plane intersection
            double denom = point2.z - point1.z;
            if (denom != 0.0) {
                // Fraction along the edge where z reaches 0: with z1 = 10 and z2 = -30, u = 0.25.
                // Edges parallel to the ground have zero denom and are skipped.
                double u = -point1.z / denom;
                if (!(u < 0.0) && !(u > 1.0)) {
                    points.add(new MapPos(point1.x + (point2.x - point1.x) * u, point1.y + (point2.y - point1.y) * u, 0.0));
                }
            }
		}
		
		// Calculate the convex hull of the projected points
		MapPos[] frustumCoords = GeomUtils.calculateConvexHull(points.toArray(new MapPos[points.size()]));
		return new Envelope(frustumCoords);
	}
	
	private void cullLayers(List<VectorLayer<?>> layers) {
		Envelope frustumEnvelope = calculateFrustumEnvelope();
		// One envelope and camera state are shared by every layer in the batch.
		VectorLayer.CullState cullState = new VectorLayer.CullState(frustumEnvelope, camera);

		for (VectorLayer<?> layer : layers) {
			// Hidden layers are skipped, but their tasks are already removed from the queue.
			if (!layer.isVisible()) {
				continue;
			}
			layer.calculateVisibleElements(cullState);
		}
		
	}
}

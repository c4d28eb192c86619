/*
 * Runs timed camera animations for a MapRenderer. Each Animation reads the renderer's current pan,
 * rotation, zoom or tilt when it is built and moves the view toward a target along an
 * accelerate-decelerate curve. Each add call first removes queued animations of the same type, so
 * at most one animation per type is queued, and then asks for a redraw. update() is meant to run
 * once per frame: it applies every animation, drops those past their end time and keeps requesting
 * frames while any remain. flush() jumps every animation to its target and empties the queue.
 */
package com.renvinor.renderers;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.renvinor.components.MapPos;
import com.renvinor.components.Vector;
import com.renvinor.log.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class AnimationQueue {
	/**
	 * Type codes shared by both constructors, apply() and the add and remove methods.
	 */
	public static final int PAN_ANIMATION = 0;
	public static final int ROTATE_ANIMATION = 1;
	public static final int ZOOM_ANIMATION = 2;
	public static final int TILT_ANIMATION = 3;

	public class Animation {
		public final int type;
		public final long startTime;
		public final long endTime;

		public final float startValue;
		public final float endValue;

		public final MapPos startPos;
		public final MapPos endPos;

		/**
		 * The start value is read from the renderer at construction time, so a replacement
		 * animation starts wherever the view is now. Any type other than rotate, zoom or tilt
		 * starts from 0.
		 */
		public Animation(int type, int durationMS, float endValue) {
			float startValue = 0;
			switch (type) {
			case ROTATE_ANIMATION:
				// Normalize both angles to [0, 360) and rotate along the shorter direction
				float degrees = ( mapRenderer.getRotation() %360 + 360 )%360;
				endValue = ( endValue %360 + 360 )%360;
				// Example: current rotation 10 and target -90, which becomes 270. The gap of 260
				// exceeds 180 and the target is larger, so the start becomes 370 and the view
				// turns 100 degrees down to 270.
				if (Math.abs(endValue - degrees) > 180) {
					if (endValue > degrees) {
						degrees += 360;
					} else {
						degrees -= 360;
					}
				}
				startValue = degrees;
				break;
			case ZOOM_ANIMATION:
				startValue = mapRenderer.getZoom();
				break;
			case TILT_ANIMATION:
				startValue = mapRenderer.getTilt();
				break;
			default:
				Log.debug("AnimationQueue: unsupported animation type " + type);
				break;
			}
			this.type = type;
			this.startTime = System.currentTimeMillis();
			this.endTime = startTime + durationMS;
			this.startValue = startValue;
			this.endValue = endValue;
			this.startPos = null;
			this.endPos = null;
		}

		public Animation(int type, int durationMS, MapPos endPos) {
			// For any type other than pan, the start equals the end, so interpolatePos always
			// returns the target.
			MapPos startPos = endPos;
			switch (type) {
			case PAN_ANIMATION:
				startPos = mapRenderer.getFocusPoint();
				break;
			default:
				Log.debug("AnimationQueue: unsupported animation type " + type);
				break;
			}
			this.type = type;
			this.startTime = System.currentTimeMillis();
			this.endTime = startTime + durationMS;
			this.startValue = 0;
			this.endValue = 0;
			this.startPos = startPos;
			this.endPos = endPos;
		}

		public float interpolateValue(float f) {
			return startValue + (endValue - startValue) * f; 
		}

		public MapPos interpolatePos(float f) {
			return new MapPos(startPos.x + (endPos.x - startPos.x) * f, startPos.y + (endPos.y - startPos.y) * f, startPos.z + (endPos.z - startPos.z) * f);
		}

		/**
		 * f is the eased fraction, 0 at the start and 1 at the end. Pan applies only x and y of
		 * the interpolated position.
		 */
		public void apply(float f) {
			switch (type) {
			case PAN_ANIMATION:
				MapPos pos = interpolatePos(f);
				mapRenderer.updateFocusPoint(pos.x, pos.y);
				break;
			case ROTATE_ANIMATION:
				mapRenderer.updateRotation(interpolateValue(f));
				break;
			case ZOOM_ANIMATION:
				mapRenderer.updateZoom(interpolateValue(f));
				break;
			case TILT_ANIMATION:
				mapRenderer.updateTilt(interpolateValue(f));
				break;
			}
		}
	}

	private final MapRenderer mapRenderer;
	private final List<Animation> queue = new LinkedList<Animation>();
	private final Interpolator interpolator = new AccelerateDecelerateInterpolator();

	public AnimationQueue(MapRenderer mapRenderer) {
		this.mapRenderer = mapRenderer;
	}

	public synchronized void add(int type, int durationMS, float value) {
		Animation newAnim = new Animation(type, durationMS, value);
		for (ListIterator<Animation> it = queue.listIterator(); it.hasNext(); ) {
			if (type == it.next().type) {
				float speed = (newAnim.endValue - newAnim.startValue) / durationMS;
				float timeLeft = (newAnim.endValue - newAnim.startValue) / speed;
				// The duration is clamped to 1..2*durationMS, so 500 ms gives 1 to 1000. A zero
				// span gives speed 0: NaN casts to 0 and becomes 1 ms.
				int newDurationMS = Math.max(1, Math.min(2 * durationMS, (int)timeLeft));

				// The replacement is rebuilt from the renderer's current value and the clamped
				// duration. Any same-type entry already queued is removed and the new one is
				// appended at the end.
				newAnim = new Animation(type, newDurationMS, value);
				it.remove();
			}
		}
		queue.add(newAnim);
		mapRenderer.requestRenderView();
	}

	public synchronized void add(int type, int durationMS, MapPos value) {
		Animation newAnim = new Animation(type, durationMS, value);
		for (ListIterator<Animation> it = queue.listIterator(); it.hasNext(); ) {
			if (type == it.next().type) {
				Vector oldVec = new Vector(newAnim.endPos.x - newAnim.startPos.x, newAnim.endPos.y - newAnim.startPos.y, 0);
				Vector newVec = new Vector(value.x - newAnim.startPos.x, value.y - newAnim.startPos.y, 0);
				// Speed is measured in map units per millisecond over the 2D distance. A
				// zero-length move gives 0/0, which casts to 0 and is clamped to 1 ms.
				float speed = (float)oldVec.getLength2D() / durationMS;
				float timeLeft = (float)newVec.getLength2D() / speed;
				int newDurationMS = Math.max(1, Math.min(2 * durationMS, (int)timeLeft));
				newAnim = new Animation(type, newDurationMS, value);
				it.remove();
			}
		}
		queue.add(newAnim);
		mapRenderer.requestRenderView();
	}

	/**
	 * Stops matching animations where they are, without applying a final value or requesting a
	 * redraw.
	 */
	public synchronized void remove(int type) {
		for (ListIterator<Animation> it = queue.listIterator(); it.hasNext(); ) {
			Animation a = it.next();
			if (type == a.type) {
				it.remove();
			}
		}
	}

	public synchronized void update() {
		// Interpolate animations
		long time = System.currentTimeMillis();
		for (ListIterator<Animation> it = queue.listIterator(); it.hasNext(); ) {
			Animation a = it.next();
			// The fraction is clamped to 1, so an animation seen after its end time still lands on
			// its end value.
			float f = (float)(time - a.startTime) / (a.endTime - a.startTime);
			a.apply(interpolator.getInterpolation(Math.min(1.0f, f)));
			// Removal happens after apply so that the last frame shows the end value.
			if (time > a.endTime) {
				it.remove();
			}
		}

		// Request re-render if necessary
		if (!queue.isEmpty()) {
			mapRenderer.requestRenderView();
		}
	}

	public synchronized void flush() {
		// Force effects of animations to be applied fully
		for (ListIterator<Animation> it = queue.listIterator(); it.hasNext(); ) {
			// Each animation is applied at fraction 1, its end value, in queue order and then
			// removed.
			Animation a = it.next();
			a.apply(1f);
			it.remove();
		}
	}
}

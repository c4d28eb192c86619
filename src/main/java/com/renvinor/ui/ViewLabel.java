package com.renvinor.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.renvinor.components.TextureInfo;

import java.lang.reflect.Method;

/**
 * 
 * A Label that can show any view object.
 */
public class ViewLabel extends Label {
	private static final Typeface boldTypeface = Typeface.create("Arial", Typeface.BOLD);
	private static final Path markerOuterPath = new Path();
	private static final Path markerInnerPath = new Path();
	static {
		markerOuterPath.moveTo(0, 0);
		markerOuterPath.lineTo(15, 0);
		markerOuterPath.lineTo(7, 15);
		markerOuterPath.lineTo(0, 0);
		markerInnerPath.moveTo(2, 0);
		markerInnerPath.lineTo(13, 0);
		markerInnerPath.lineTo(7, 12);
		markerInnerPath.lineTo(2, 0);
	}

	private String title;
	private View view;
	Runnable updateTask;
	private Handler handler;

	private int titleWidth;
	private int titleHeight;
	private int viewWidth;
	private int viewHeight;
	/**
	 * These start at -1 so the first update run sees a scroll change and redraws.
	 */
	private int scrollX = -1, scrollY = -1;

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * This is a 1x1 placeholder. The first update run sees the size mismatch and allocates a
	 * bitmap matching the view.
	 */
	private Bitmap viewBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	// Guards viewBitmap, which is replaced when the view's size changes
	private final Object bitmapLock = new Object();
	/**
	 * This is volatile because it is set on the handler thread and read by isDirty, which may run
	 * on any thread.
	 */
	private volatile boolean dirty = false;
	private Matrix transformMatrix;

	/**
	 * Creates a label with a given title and view. 
	 * Labels with view are updated asynchronously, so they will actually slighly lag behind the view
	 * 
	 * @param title title text (can be null to avoid rendering any text)
	 * @param view view that will be rendered (a copy) onto label
	 * @param handler handler that will be used to update actual real view when needed
	 */
	public ViewLabel(String title, View view, Handler handler) {
		super();

		this.title = title;
		this.view = view;
		this.handler = handler;

		if (title != null) {
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setStyle(Paint.Style.FILL);
			paint.setTypeface(boldTypeface);
			paint.setTextSize(19);
			Rect titleBounds = new Rect();
			paint.getTextBounds(title, 0, title.length(), titleBounds);
			titleWidth = titleBounds.width();
			titleHeight = titleBounds.height();
		}
		
		// view must be non-null. Its size is only a first guess; the update task refreshes it.
		viewWidth = view.getWidth();
		viewHeight = view.getHeight();
		
	}

	/*
	 * (non-Javadoc)
	 * @see com.renvinor.ui.Label#drawMarkerLabel()
	 */
	@Override
	public TextureInfo drawMarkerLabel() {
		// Create the bitmap
		int bitmapWidth = Math.max(titleWidth, viewWidth) + 24;
		// The height is the title plus the view, plus 24 px padding and a 6 px gap.
		int bitmapHeight = titleHeight + viewHeight + 24 + 6;
		TextureInfo texture = getTextureInfo(bitmapWidth, bitmapHeight + 15 - 2);
		Canvas canvas = new Canvas(texture.bitmap);
		// Draw outer frame shape and inner fill
		paint.setColor(Color.BLACK);
		canvas.drawRoundRect(new RectF(0, 0, bitmapWidth, bitmapHeight), 15, 15, paint);
		paint.setColor(Color.WHITE);
		canvas.drawRoundRect(new RectF(2, 2, bitmapWidth - 2, bitmapHeight - 2), 13, 13, paint);
		// Draw bottom part of the pointer
		canvas.translate(bitmapWidth / 2 - 7, bitmapHeight - 2);
		paint.setColor(Color.BLACK);
		canvas.drawPath(markerOuterPath, paint);
		paint.setColor(Color.WHITE);
		canvas.drawPath(markerInnerPath, paint);
		canvas.setMatrix(null);
		// Draw title
		if (title != null) {
			paint.setColor(Color.BLACK);
			paint.setTypeface(boldTypeface);
			paint.setTextSize(19);
			canvas.drawText(title, bitmapWidth / 2, 12 + titleHeight, paint);
		}
		// Draw view
		synchronized (bitmapLock) {
			// This is cleared under the lock before copying, so a redraw finishing after this
			// marks the label dirty again.
			dirty = false;
			canvas.drawBitmap(viewBitmap, (bitmapWidth - viewWidth) / 2, 12 + titleHeight, null);
		}
		return texture;
	}

	/*
	 * (non-Javadoc)
	 * @see com.renvinor.ui.Label#onShow(android.opengl.GLSurfaceView, float, float)
	 */
	@Override
	public void onShow(final GLSurfaceView view, float screenX, float screenY) {
		// One update loop per show. Repeated onShow calls only recompute the touch matrix.
		if (updateTask == null) {
			updateTask = new Runnable() {
				@Override
				public final void run() {
					// Check whether view is dirty
					boolean isDirty = false;
					try {
						// If the view has no public isDirty or the call fails, it counts as dirty,
						// so it is redrawn on every run.
						Method isDirtyMethod = ViewLabel.this.view.getClass().getMethod("isDirty");
						isDirty = (Boolean)isDirtyMethod.invoke(ViewLabel.this.view);
					}
					catch (Exception e) {
						isDirty = true;
					}
					// Check whether view size has changed
					synchronized (bitmapLock) {
						if (viewBitmap.getWidth() != ViewLabel.this.view.getWidth()
								|| viewBitmap.getHeight() != ViewLabel.this.view.getHeight()) {
							viewBitmap.recycle();
							viewBitmap = Bitmap.createBitmap(ViewLabel.this.view.getWidth(), ViewLabel.this.view.getHeight(),
									Bitmap.Config.ARGB_8888);
							viewWidth = ViewLabel.this.view.getWidth();
							viewHeight = ViewLabel.this.view.getHeight();
							isDirty = true;
						}
					}
					// Check whether scroll has moved
					if (scrollX != ViewLabel.this.view.getScrollX() || scrollY != ViewLabel.this.view.getScrollY()) {
						scrollX = ViewLabel.this.view.getScrollX();
						scrollY = ViewLabel.this.view.getScrollY();
						isDirty = true;
					}
					// Redraw view
					if (isDirty) {
						synchronized (bitmapLock) {
							Canvas canvas = new Canvas(viewBitmap);
							// Translating by the negative scroll puts the visible part of the view
							// at the bitmap origin.
							canvas.translate(-ViewLabel.this.view.getScrollX(), -ViewLabel.this.view.getScrollY());
							ViewLabel.this.view.draw(canvas);
							dirty = true;
						}
						view.requestRender();
					}
					// The task reposts itself, so it runs continuously on the handler thread until
					// onHide removes it.
					handler.post(updateTask);
				}
			};
			handler.post(updateTask);
		}
		// This maps surface coordinates to view coordinates and treats screenY as the distance
		// from the surface bottom. For example, with surface height 800, screenX 200, screenY 300
		// and a 100x50 view, the translate is (-150, -438), so a touch at (170, 450) maps to (20,
		// 12).
		transformMatrix = new Matrix();
		// Calculate label position
		transformMatrix.setTranslate(-(screenX - viewWidth / 2), -(view.getHeight() - (12 + viewHeight + screenY)));
	}

	/*
	 * (non-Javadoc)
	 * @see com.renvinor.ui.Label#onHide(android.opengl.GLSurfaceView)
	 */
	@Override
	public void onHide(GLSurfaceView view) {
		if (updateTask != null) {
			// Removing the callback stops the self-reposting loop.
			handler.removeCallbacks(updateTask);
			updateTask = null;
		}
		transformMatrix = null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.renvinor.ui.Label#isDirty()
	 */
	@Override
	public boolean isDirty() {
		return dirty;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.renvinor.ui.Label#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(android.view.MotionEvent ev) {
		if (transformMatrix == null) {
			return false;
		}
		final float[] mapCoords = new float[2];
		mapCoords[0] = ev.getX();
		mapCoords[1] = ev.getY();
		transformMatrix.mapPoints(mapCoords);
		// Touches outside the view are not consumed, so the map still receives them.
		if (mapCoords[0] < 0 || mapCoords[1] < 0 || mapCoords[0] >= viewWidth || mapCoords[1] >= viewHeight) {
			return false;
		}
		// A copy is posted because dispatch happens later on the handler thread, after this call
		// has returned.
		final MotionEvent translated = MotionEvent.obtain(ev);
		translated.setLocation(mapCoords[0], mapCoords[1]);
		handler.post(new Runnable() {
			@Override
			public final void run() {
				view.dispatchTouchEvent(translated);
			}
		});
		return true;
	}

	/**
	 * Return the title text.
	 * 
	 * @return the title text.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Return the view.
	 * 
	 * @return the view.
	 */
	public View getView() {
		return view;
	}
}

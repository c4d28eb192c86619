package com.renvinor.ui;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.renvinor.components.TextureInfo;
import com.renvinor.utils.Utils;

/**
 * Defines interface for text label drawing for map elements. Used only for popup labels.
 */
public abstract class Label {

  /**
   * Actually draw label onto texture bitmap to be used in actual popup baloon.
   * @return texture with bitmap id
   */
  public abstract TextureInfo drawMarkerLabel();

  /*
   * Touch & rendering interface
   */

  /**
   * Called when popup label is shown. position can be used to figure out position, depending is independent of it
   * @param view 
   * @param screenX screen position X
   * @param screenY screen position Y
   */
  public void onShow(GLSurfaceView view, float screenX, float screenY) {
  }

  /**
   * Called when popup label is hidden. Clean up actions can be done here if needed
   * @param view
   */
  public void onHide(GLSurfaceView view) {
  }

  /**
   * Handle touch event for popup labels
   * @param motionEvent touch event from Android system (not translated or transformed)
   * @return true if touch was handled, false otherwise
   */
  public boolean onTouchEvent(MotionEvent motionEvent) {
    return false;
  }

  /**
   * Check if label is dirty and need updating. This call might be fired from any thread, but only once per cycle.
   * Onlny need to override this if label is rendered asynchronously using View or ViewGroup
   * @return true if label needs to be redrawn
   */
  public boolean isDirty() {
    // Returning false means the label is drawn once and never asks for a redraw.
    return false;
  }

  /**
   * Utility method for extending classes
   * Create texture for given canvas size, with power of two bitmap size resulting actual picture fit into top left
   * corner of the bitmap.
   * 
   * @param requestedWidth picture width
   * @param requestedHeight picture height
   * @return texture info prepared for bitmap drawing
   */
  protected TextureInfo getTextureInfo(int requestedWidth, int requestedHeight) {
    // Both sides are rounded up to powers of two. For example, 124x69 gives a 128x128 texture with
    // UV extents 0.96875 and 0.5390625.
    int textureWidth = Utils.upperPow2(requestedWidth);
    int textureHeight = Utils.upperPow2(requestedHeight);
    float drawSpaceWidth = (float)requestedWidth / textureWidth;
    float drawSpaceHeight = (float)requestedHeight / textureHeight;

    Bitmap bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
    // The corners are in the order (0,h), (w,h), (0,0), (w,0), so only the top-left requested area
    // is sampled. Vertex data must use the same corner order.
    float uvCoords[] = new float[] { 0.0f, drawSpaceHeight, drawSpaceWidth, drawSpaceHeight, 
        0.0f, 0.0f,  drawSpaceWidth, 0.0f };

    // The requested size is stored, not the texture size, so users get the picture size.
    return new TextureInfo(bitmap, uvCoords, requestedWidth, requestedHeight);
  }
}

/*
 * Turns map events into callbacks on one thread: each final method ending in Internal packs an
 * event into a Message and posts it to eventHandler, whose switch calls the matching abstract or
 * overridable method. Message codes 0 to 5 link each sender to its case, and arg1 carries the
 * long-click flag as 1 or 0. Background task calls are counted so overlapping tasks give one
 * started and one finished callback.
 */
package com.renvinor.ui;

import android.os.Handler;
import android.os.Message;

import com.renvinor.components.MapPos;
import com.renvinor.geometry.VectorElement;

import javax.microedition.khronos.opengles.GL10;

public abstract class MapListener {
  public abstract void onMapMoved();
  public abstract void onMapClicked(float x, float y, boolean longClick);
  public abstract void onVectorElementClicked(VectorElement vectorElement, boolean longClick);
  public abstract void onLabelClicked(VectorElement vectorElement, boolean longClick);
  /**
   * By default the label shows only on a short click; long clicks return false.
   */
  public boolean showLabelOnVectorElementClick(VectorElement vectorElement, boolean longClick) {
    return !longClick;
  }
  public abstract void onSurfaceChanged(GL10 gl, int w, int h);
  public abstract void onDrawFrameBefore3D(GL10 gl, float dt);
  public abstract void onDrawFrameAfter3D(GL10 gl, float dt);
  public void onBackgroundTasksStarted() {}
  public void onBackgroundTasksFinished() {}
  
  private int backgroundTaskCount = 0;
  /**
   * A Handler built with no Looper binds to the Looper of the thread that constructs this
   * listener, so every callback below runs on that thread.
   */
  private final Handler eventHandler = new Handler() {
    public final void handleMessage(Message msg) {
      switch (msg.what) {
      case 0:
        onMapMoved();
        break;
      case 1:
        MapPos pos = (MapPos)msg.obj;
        onMapClicked(pos.x, pos.y, msg.arg1 != 0);
        break;
      case 2:
        onVectorElementClicked((VectorElement)msg.obj, msg.arg1 != 0);
        break;
      case 3:
        onLabelClicked((VectorElement)msg.obj, msg.arg1 != 0);
        break;
      case 4:
        onBackgroundTasksStarted();
        break;
      case 5:
        onBackgroundTasksFinished();
        break;
      }
    }
  };
  
  /* For internal use only ! */
  public final void onMapMovedInternal() {
    Message msg = new Message();
    msg.what = 0;
    eventHandler.sendMessage(msg);
  }
  public final void onMapClickedInternal(float x, float y, boolean longClick) {
    Message msg = new Message();
    msg.what = 1;
    // Message has only int arguments, so the float coordinates travel in a MapPos.
    msg.obj = new MapPos(x, y);
    msg.arg1 = longClick ? 1 : 0;
    eventHandler.sendMessage(msg);
  }
  public final void onVectorElementClickedInternal(VectorElement vectorElement, boolean longClick) {
    Message msg = new Message();
    msg.what = 2;
    msg.obj = vectorElement;
    msg.arg1 = longClick ? 1 : 0;
    eventHandler.sendMessage(msg);
  }
  public final void onLabelClickedInternal(VectorElement vectorElement, boolean longClick) {
    Message msg = new Message();
    msg.what = 3;
    msg.obj = vectorElement;
    msg.arg1 = longClick ? 1 : 0;
    eventHandler.sendMessage(msg);
  }
  /**
   * Only the 0 to 1 step sends code 4: three overlapping tasks give one started callback.
   */
  public final synchronized void onBackgroundTaskStartedInternal() {
    backgroundTaskCount++;
    if (backgroundTaskCount == 1) {
      Message msg = new Message();
      msg.what = 4;
      eventHandler.sendMessage(msg);
    }
  }
  /**
   * Code 5 is sent only when the count returns to 0, so each finish call must pair with a start
   * call.
   */
  public final synchronized void onBackgroundTaskFinishedInternal() {
    backgroundTaskCount--;
    if (backgroundTaskCount == 0) {
      Message msg = new Message();
      msg.what = 5;
      eventHandler.sendMessage(msg);
    }
  }
}

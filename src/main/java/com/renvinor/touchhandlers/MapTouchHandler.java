/*
 * Turns Android touch events into map camera moves: one finger pans, two fingers either tilt or
 * zoom and rotate, and taps go to a ClickThread built with this handler. onTouchEvent is a state
 * machine on panMode, where 4 means no gesture mode, 0 one-finger pan, 1 two fingers not yet
 * classified, 2 tilt, and 3 zoom and rotate. Each move event reads the camera, focus point and up
 * vector from the renderer, computes new values and writes them back through setLookAtParams. The
 * anchor fields carry finger positions from one event to the next: screen pixels in modes 1 and 2,
 * world coordinates in modes 0 and 3. Every mode change must therefore reset them to the unit the
 * next mode expects.
 */
package com.renvinor.touchhandlers;

import android.view.MotionEvent;

import com.renvinor.components.Bounds;
import com.renvinor.components.Components;
import com.renvinor.components.Constraints;
import com.renvinor.components.MapPos;
import com.renvinor.components.Options;
import com.renvinor.components.Range;
import com.renvinor.log.Log;
import com.renvinor.renderers.MapRenderer;
import com.renvinor.ui.ClickThread;
import com.renvinor.ui.MotionEventWrap;
import com.renvinor.utils.Utils;

public final class MapTouchHandler implements TouchHandler {

    private MapRenderer renderer;
    private Options options;
    private Constraints constraints;

    /**
     * Gesture state: 4 means no gesture mode (events go to the click thread), 0 one-finger pan, 1
     * two fingers still being classified, 2 two-finger tilt, 3 two-finger zoom and rotate. It
     * starts at 4.
     */
    private int panMode = 4;
    /**
     * Holds screen pixels while panMode is 1 or 2 and world coordinates in modes 0 and 3; several
     * steps replace it with the object screenToWorld returns instead of updating it in place.
     */
    private MapPos anchorPos = new MapPos(); // anchor position in world coords. The point where zooming or rotating (^2fingers) started
    private MapPos secondAnchorPos = new MapPos(); // dual finger rotating and zooming
    /**
     * Scratch vector between the two fingers' current world positions in mode 3.
     */
    private MapPos deltaPos = new MapPos();
    /**
     * World vector from the first to the second finger as of the previous mode 3 update; the
     * rotation angle is measured against it.
     */
    private MapPos directionVector = new MapPos();
    /**
     * Length of directionVector, -1 until mode 3 is first entered; dividing it by the new span
     * gives the zoom ratio.
     */
    private float startSpan = -1.0f;
    /**
     * Scratch vector reused by several steps within one event; its value carries no meaning
     * between events.
     */
    private MapPos tempDelta = new MapPos();
    /**
     * Sums of the first finger's screen motion since classification began: x and y hold net
     * displacement, z the total path length. Zeroed whenever mode 1 is entered.
     */
    private MapPos panAccumulator = new MapPos();
    /**
     * Same sums as panAccumulator, for the second finger.
     */
    private MapPos tiltAccumulator = new MapPos();
    /**
     * Set on the first finger down and cleared by ACTION_POINTER_2_DOWN, so release starts kinetic
     * panning only for gestures that never saw that event.
     */
    private boolean kineticPanning;
    /**
     * Gets raw pointer events while panMode is 4; init is called on a first-finger down whenever
     * it is not running.
     */
    private ClickThread clickThread = new ClickThread(this);

    /**
     * Stores the renderer and the constraints and options objects held by components, for use on
     * every later event.
     */
    public MapTouchHandler(final MapRenderer renderer, final Components components) {
        this.renderer = renderer;
        this.constraints = components.constraints;
        this.options = components.options;
    }

    @Override
    public final boolean onTouchEvent(final MotionEvent event) {
        // Each touch event lowers the priority of the thread delivering it to the minimum.
        Thread.currentThread().setPriority( Thread.MIN_PRIORITY );

        float x1 = event.getX();
        float y1 = event.getY();
        float x2 = 0;
        float y2 = 0;

        Log.debug( "onTouchEvent x1 " + x1 + " y1 " + y1 + " action:" + event.getAction() + " panningmode:" + panMode
                + " doKineticPanning:" + kineticPanning );
        // Compares the raw getAction() value, which includes pointer index bits, so
        // ACTION_POINTER_DOWN and ACTION_POINTER_UP match only pointer index 0, and
        // ACTION_POINTER_2_DOWN/UP match pointer index 1; actions for other indices fall through
        // unhandled.
        switch ( event.getAction() ) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                switch ( panMode ) {
                    // A fresh touch halts any running kinetic pan, arms kinetic panning for this
                    // gesture and passes the point to the click thread, starting it first if
                    // needed.
                    case 4: // no fingers on screen
                        kineticPanning = true;
                        renderer.stopKineticPanning();
                        if ( !clickThread.isRunning() ) {
                            clickThread.init();
                        }
                        clickThread.pointer1Down( x1, y1 );
                        break;
                    // A second finger arrived during a pan: both screen positions become anchors
                    // and the accumulators restart, so classification begins from zero.
                    case 0: // 1 finger pan: switch to 2 fingers pan and tilt
                        panAccumulator.setCoords( 0, 0, 0 );
                        tiltAccumulator.setCoords( 0, 0, 0 );
                        anchorPos.setCoords( x1, y1, 0 );
                        secondAnchorPos.setCoords( MotionEventWrap.getX( event, 1 ), MotionEventWrap.getY( event, 1 ), 0 );
                        panMode = 1;
                        break;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                switch ( panMode ) {
                    case 0: // 1 finger is down and moving the screen
                        // Reads camera and focus under the lock, then turns cameraPos into the
                        // camera's horizontal offset from the focus so it can be reapplied after
                        // the focus moves.
                        renderer.setGeneralLock( true );
                        MapPos cameraPos = renderer.getCameraPos();
                        MapPos focusPos = renderer.getFocusPoint();
                        renderer.setGeneralLock( false );
                        cameraPos.setCoords( cameraPos.x - focusPos.x, cameraPos.y - focusPos.y );

                        // The world point now under the finger minus the one under it last event
                        // is how far the map slid; moving the focus the opposite way keeps that
                        // world point under the finger. Example: anchor (100, 50), finger now maps
                        // to (110, 50), delta (10, 0), so focus x drops by 10.
                        MapPos newAnchorPos = renderer.screenToWorld( x1, y1, 0.45f );
                        tempDelta.setCoords( newAnchorPos.x - anchorPos.x, newAnchorPos.y - anchorPos.y );
                        focusPos.setCoords( focusPos.x - tempDelta.x, focusPos.y - tempDelta.y );
                        // overpan over tops and sides
                        boolean seamless = options.isSeamlessHorizontalPan();
                        Bounds bounds = constraints.getMapBoundsInternal();
                        // Horizontal clamping is skipped only when seamless panning is on and both
                        // horizontal bounds equal the defaults; vertical clamping always applies.
                        if (!seamless
                                || bounds.left != Constraints.DEFAULT_MAP_BOUNDS.left
                                || bounds.right != Constraints.DEFAULT_MAP_BOUNDS.right) { // if not default values
                            focusPos.x = Utils.toRange( focusPos.x, bounds.left, bounds.right );
                        }
                        focusPos.y = Utils.toRange( focusPos.y, bounds.bottom, bounds.top );
                        
                        // wrap horizontal pos around the map edges
                        int teleport = 0;
                        // With seamless panning, focus x wraps across the ±500000 edges and keeps
                        // the overshoot: 500100 becomes -499900 with teleport 1, and -500100
                        // becomes 499900 with teleport -1.
                        if (seamless) {
                            if (focusPos.x > 500000.0f) {
                                teleport = 1;
			                    focusPos.x = -500000.0f + (focusPos.x - 500000.0f);
		                    }
			                else if ( focusPos.x < -500000.0f) {
			                    teleport = -1;
			                    focusPos.x = 500000.0f + (focusPos.x + 500000.0f); 
			                }
                        }
                        // Puts the camera back at its saved offset from the moved focus, so the
                        // view direction does not change.
                        cameraPos.setCoords( focusPos.x + cameraPos.x, focusPos.y + cameraPos.y );
                        renderer.setLookAtParams( cameraPos.x, cameraPos.y, cameraPos.z, focusPos.x, focusPos.y, false, false, false );
                        // After a wrap the renderer is told the direction: true when the focus
                        // jumped from the left edge to the right, false for the opposite.
                        if (teleport != 0) {
                            renderer.horizontalTeleport( teleport == -1 );
                        }
                        // Re-reads the anchor under the new camera, so the next move measures from
                        // the finger's current world point.
                        anchorPos = renderer.screenToWorld( x1, y1, 0.45f );

                        break;

                    case 4: // no fingers on screen
                        // In mode 4, motion only goes to the click thread; the only step in this
                        // class that moves panMode from 4 to 0 is singlePointer.
                        if ( clickThread.isRunning() ) {
                            clickThread.pointer1Moved( x1, y1 );
                        }
                        break;
                    case 1: // 2 fingers pan and tilt
                        x2 = MotionEventWrap.getX( event, 1 );
                        y2 = MotionEventWrap.getY( event, 1 );

                        // Fingers more than 360 pixels apart vertically go straight to zoom and
                        // rotate.
                        if ( Math.abs( y1 - y2 ) > 360 ) { // fingers far apart vertically
                            panMode = 3;
                        } else {
                            // calculate shape of movement and change behaviour accordingly. This can be buggy, but better than no pan at all
                            tempDelta.setCoords( x1 - anchorPos.x, y1 - anchorPos.y ); // panning (pan - up and down)
                            panAccumulator.setCoords( panAccumulator.x + tempDelta.x, panAccumulator.y + tempDelta.y,
                                    panAccumulator.z
                                            + (float) Math
                                                    .sqrt( tempDelta.x * tempDelta.x + tempDelta.y * tempDelta.y ) );

                            tempDelta.setCoords( x2 - secondAnchorPos.x, y2 - secondAnchorPos.y ); // tilt (rotate)
                            tiltAccumulator.setCoords( tiltAccumulator.x + tempDelta.x, tiltAccumulator.y
                                    + tempDelta.y, tiltAccumulator.z
                                    + (float) Math
                                            .sqrt( tempDelta.x * tempDelta.x + tempDelta.y * tempDelta.y ) );

                            // Once either finger has travelled over 10 pixels, vertical sums of
                            // opposite sign, or a zero product such as from purely horizontal
                            // motion, select zoom and rotate instead of tilt.
                            if ( ((panAccumulator.z > 10) || (tiltAccumulator.z > 10)) && panAccumulator.y * tiltAccumulator.y <= 0 ) {
                                //if pan and tilt vertical movement in different directions:
                                panMode = 3;
                            }

                            // Past 30 pixels of travel the gesture is settled: if either finger's
                            // net direction lies within 45 degrees of horizontal it becomes zoom
                            // and rotate, otherwise tilt. Example: both fingers move 35 pixels
                            // straight down, x is 0, the ratio is 0 and the mode becomes 2.
                            if ( panMode == 1 && ((panAccumulator.z > 30) || (tiltAccumulator.z > 30)) ) {
                                //if pan and tilt horizontal movement > 45 degrees. 2d enough
                                if ( Math.abs( (float) (panAccumulator.x / Math.sqrt( panAccumulator.x * panAccumulator.x + panAccumulator.y
                                        * panAccumulator.y )) ) > 0.707f ) { // 0.707 == cos(45degrees)
                                    panMode = 3;
                                } else if ( Math.abs( (float) (tiltAccumulator.x / Math.sqrt( tiltAccumulator.x * tiltAccumulator.x + tiltAccumulator.y
                                        * tiltAccumulator.y )) ) > 0.707f ) {
                                    panMode = 3;
                                } else {
                                    panMode = 2; // we have just tilt
                                }
                            }
                        }

                        // Entering mode 3 replaces the pixel anchors with world points and records
                        // the span vector later updates compare against; the break skips the pixel
                        // anchor update below.
                        if ( panMode == 3 ) { // switched to zooming and rotating
                            // recalculate anchors in world coordinates
                            anchorPos = renderer.screenToWorld( x1, y1, 0.45f );
                            secondAnchorPos = renderer.screenToWorld( x2, y2, 0.45f );
                            directionVector.setCoords( secondAnchorPos.x - anchorPos.x, secondAnchorPos.y
                                    - anchorPos.y, 0.0f );
                            startSpan = (float) Math.sqrt( directionVector.x * directionVector.x + directionVector.y
                                    * directionVector.y );
                            break;
                        }

                        // Still classifying: the current pixel positions become the reference for
                        // the next move.
                        anchorPos.setCoords( x1, y1 );
                        secondAnchorPos.setCoords( x2, y2 );
                        break;

                    case 2: // 2 fingers tilting
                        renderer.setGeneralLock( true );
                        MapPos cameraPos2 = renderer.getCameraPos();
                        MapPos focusPos2 = renderer.getFocusPoint();
                        MapPos upVec = renderer.getUpVector();
                        renderer.setGeneralLock( false );
                        // Tilt is the camera's elevation angle seen from the focus: asin of height
                        // over the camera-to-focus distance.
                        tempDelta.setCoords( cameraPos2.x - focusPos2.x, cameraPos2.y - focusPos2.y, cameraPos2.z );
                        float pos2focDist = (float) Math.sqrt( tempDelta.x * tempDelta.x + tempDelta.y * tempDelta.y
                                + tempDelta.z * tempDelta.z );
                        float currentTilt = (float) Math.asin( tempDelta.z / pos2focDist );
                        // Vertical finger motion changes tilt by 0.0034906585 radians per pixel,
                        // then the result is clamped to the tilt range. Example: moving 50 pixels
                        // down adds about 0.175 radians.
                        float newTilt = currentTilt + (y1 - anchorPos.y) * 0.0034906585f;
                        Range tiltRange = constraints.getTiltRangeRad();
                        newTilt = Math.max( tiltRange.min, Math.min(
                                tiltRange.max, newTilt ) );
                        newTilt = Utils.toRange( newTilt, tiltRange.min,
                                tiltRange.max );
                        // Keeps the camera-to-focus distance fixed and splits it into height and
                        // ground distance. Example: distance 100 and tilt 0.5 rad give a height of
                        // about 47.9 and a ground distance of about 87.8.
                        float newHeight = pos2focDist * (float) Math.sin( newTilt );

                        tempDelta.z = newHeight;
                        float newXY2focDist = (float) Math.sqrt( pos2focDist * pos2focDist - newHeight * newHeight );
                        // Places the camera that ground distance from the focus along the negative
                        // horizontal up vector.
                        float newXpos = focusPos2.x - upVec.x * newXY2focDist;
                        float newYpos = focusPos2.y - upVec.y * newXY2focDist;

                        renderer.setLookAtParams( newXpos, newYpos, tempDelta.z, focusPos2.x, focusPos2.y, false, true,
                                true );

                        // anchorPos stays in pixels in this mode, and only its y is used by the
                        // next step.
                        anchorPos.setCoords( x1, y1 );
                        break;

                    case 3: // 2 fingers zooming and rotating on 3d space
                        x2 = MotionEventWrap.getX( event, 1 );
                        y2 = MotionEventWrap.getY( event, 1 );
                        // Camera, focus, up vector and the zoom-0 reference distance are read
                        // together under the lock; the finger positions are then converted with
                        // the camera as it was before this update.
                        renderer.setGeneralLock( true );
                        MapPos cameraPos3 = renderer.getCameraPos();
                        MapPos focusPos3 = renderer.getFocusPoint();
                        MapPos upVec3 = renderer.getUpVector();
                        float startBestDist = renderer.getBestZoom0Distance();
                        renderer.setGeneralLock( false );

                        MapPos firstWorldPos = renderer.screenToWorld( x1, y1, 0.45f );
                        MapPos secondWorldPos = renderer.screenToWorld( x2, y2, 0.45f );
                        deltaPos.setCoords( secondWorldPos.x - firstWorldPos.x, secondWorldPos.y - firstWorldPos.y, 0.0f );

                        // endSpan is the world distance between the fingers now; startSpan is the
                        // same distance from the previous update.
                        float endSpan = (float) Math.sqrt( deltaPos.x * deltaPos.x + deltaPos.y * deltaPos.y );

                        // move
                        tempDelta.setCoords( firstWorldPos.x - anchorPos.x, firstWorldPos.y - anchorPos.y, 0.0f ); // mid point moved
                        // Subtracts the first finger's world drift since the last update from both
                        // camera and focus, as in the one-finger pan.
                        cameraPos3.setCoords( cameraPos3.x - tempDelta.x, cameraPos3.y - tempDelta.y, cameraPos3.z );
                        focusPos3.setCoords( focusPos3.x - tempDelta.x, focusPos3.y - tempDelta.y, focusPos3.z );

                        // rotation
                        float spanProduct;
                        // The angle between the old and new finger vectors comes from their dot
                        // and cross products divided by the product of their lengths, which gives
                        // cos and sin directly; the check skips the division when either span is
                        // zero.
                        if ( constraints.isRotatable() && Math.abs( spanProduct = endSpan * startSpan ) > 0.0 ) {
                            float cosRotation = (deltaPos.x * directionVector.x + deltaPos.y * directionVector.y)
                                    / spanProduct;
                            float sinRotation = (deltaPos.x * directionVector.y - deltaPos.y * directionVector.x)
                                    / spanProduct;

                            // Camera and focus are rotated by that angle about anchorPos, the
                            // first finger's world point from the previous update, and their z
                            // values are kept.
                            tempDelta.setCoords( anchorPos.x - cameraPos3.x, anchorPos.y - cameraPos3.y, 0.0f );
                            tempDelta.setCoords( cosRotation * tempDelta.x - sinRotation * tempDelta.y, sinRotation
                                    * tempDelta.x + cosRotation * tempDelta.y, 0.0f );
                            cameraPos3.setCoords( anchorPos.x - tempDelta.x, anchorPos.y - tempDelta.y, cameraPos3.z );

                            tempDelta.setCoords( anchorPos.x - focusPos3.x, anchorPos.y - focusPos3.y, 0.0f );
                            tempDelta.setCoords( cosRotation * tempDelta.x - sinRotation * tempDelta.y, sinRotation
                                    * tempDelta.x + cosRotation * tempDelta.y, 0.0f );
                            focusPos3.setCoords( anchorPos.x - tempDelta.x, anchorPos.y - tempDelta.y, focusPos3.z );

                            // The up vector is rotated in the ground plane and its z is set to 0.
                            upVec3.setCoords( cosRotation * upVec3.x - sinRotation * upVec3.y, sinRotation * upVec3.x
                                    + cosRotation * upVec3.y, 0.0f );
                        }

                        // pinch/zoom
                        tempDelta.setCoords( cameraPos3.x - focusPos3.x, cameraPos3.y - focusPos3.y, cameraPos3.z );
                        // Zoom scales the camera's offset from the focus by startSpan / endSpan,
                        // so spreading the fingers apart brings the camera closer.
                        float camDist = (float) Math.sqrt( tempDelta.x * tempDelta.x + tempDelta.y * tempDelta.y
                                + tempDelta.z * tempDelta.z );

                        if ( Math.abs( camDist ) > 0.0 && Math.abs( endSpan ) > 0.0 ) {

                            float ratio = startSpan / endSpan;

                            Range zoomRange = constraints.getZoomRange();

                            // Clamps the scaled distance between startBestDist / 2^max and
                            // startBestDist / 2^min of the zoom range. Example: startBestDist 1000
                            // and a range of 2 to 5 give 31.25 to 250; camDist 200 with ratio 1.5
                            // would reach 300, so the ratio becomes 1.25.
                            float bestDist = startBestDist / (float) Math.pow( 2, zoomRange.min );
                            if ( camDist * ratio > bestDist ) {
                                ratio = bestDist / camDist;
                            } else {
                                bestDist = startBestDist / (float) Math.pow( 2, zoomRange.max );
                                if ( camDist * ratio < bestDist ) {
                                    ratio = bestDist / camDist;
                                }
                            }
                            // The focus is scaled toward anchorPos by the same ratio, centring the
                            // zoom on the first finger's world point, and its z is set to 0.
                            tempDelta.setCoords( tempDelta.x * ratio, tempDelta.y * ratio, tempDelta.z * ratio );
                            focusPos3.setCoords( anchorPos.x + (focusPos3.x - anchorPos.x) * ratio, anchorPos.y
                                    + (focusPos3.y - anchorPos.y) * ratio, 0.0f );
                        }

                        // Applies the same bounds clamp and ±500000 wrap as the one-finger pan,
                        // this time to the zoomed and rotated focus.
                        boolean seamless2 = options.isSeamlessHorizontalPan();
                        Bounds bounds2 = constraints.getMapBoundsInternal();
                        if (!seamless2
                                || bounds2.left != Constraints.DEFAULT_MAP_BOUNDS.left
                                || bounds2.right != Constraints.DEFAULT_MAP_BOUNDS.right) { // if not default values
                            focusPos3.x = Utils.toRange( focusPos3.x, bounds2.left, bounds2.right );
                        }
                        focusPos3.y = Utils.toRange( focusPos3.y, bounds2.bottom, bounds2.top );
                        
                        // handle x out of bounds 
                        int teleport3 = 0;
                        if (seamless2) {
                            if (focusPos3.x > 500000.0f) {
                                teleport3 = 1;
                                focusPos3.x = -500000.0f + (focusPos3.x - 500000.0f);
                            } else if ( focusPos3.x < -500000.0f) {
                                teleport3 = -1;
                                focusPos3.x = 500000.0f + (focusPos3.x + 500000.0f); 
                            }
                        }

                        // Rebuilds the camera from the final focus plus the scaled offset; the
                        // offset's z becomes the camera height.
                        cameraPos3.setCoords( focusPos3.x + tempDelta.x, focusPos3.y + tempDelta.y, tempDelta.z );

                        renderer
                                .setLookAtParams( cameraPos3.x, cameraPos3.y, cameraPos3.z, focusPos3.x, focusPos3.y,
                                        upVec3.x, upVec3.y, 0, true, true, true );
                        if (teleport3 != 0) {
                            renderer.horizontalTeleport( teleport3 == -1 );
                        }

                        // Anchors, direction and span are measured again under the new camera, so
                        // each update compares only against the previous one and rotation and zoom
                        // build up step by step.
                        anchorPos = renderer.screenToWorld( x1, y1, 0.45f );
                        secondAnchorPos = renderer.screenToWorld( x2, y2, 0.45f );
                        directionVector.setCoords( secondAnchorPos.x - anchorPos.x, secondAnchorPos.y - anchorPos.y,
                                0.0f );
                        startSpan = (float) Math.sqrt( directionVector.x * directionVector.x + directionVector.y
                                * directionVector.y );

                        break;

                }
                break;

            // A second pointer going down ends kinetic panning for this gesture.
            case MotionEvent.ACTION_POINTER_2_DOWN:
                kineticPanning = false;
                switch ( panMode ) {
                    case 4: // no fingers on screen
                        // In mode 4 the second finger goes to the click thread if it is running;
                        // otherwise dualPointer starts two-finger classification at once.
                        x2 = MotionEventWrap.getX( event, 1 );
                        y2 = MotionEventWrap.getY( event, 1 );
                        if ( clickThread.isRunning() ) {
                            clickThread.pointer2Down( x2, y2 );
                        } else {
                            dualPointer( x1, y1, x2, y2 );
                        }
                        break;

                    case 0: // 1 finger - set anchor
                        // Same transition as the first-finger handler in mode 0: pixel anchors and
                        // zeroed accumulators for classification.
                        anchorPos.setCoords( x1, y1, 0 );
                        panAccumulator.setCoords( 0, 0, 0 );
                        tiltAccumulator.setCoords( 0, 0, 0 );
                        secondAnchorPos.setCoords( MotionEventWrap.getX( event, 1 ), MotionEventWrap.getY( event, 1 ), 0 );
                        panMode = 1;
                        break;
                }
                break;

            case MotionEvent.ACTION_POINTER_2_UP:
                switch ( panMode ) {
                    case 4: // no fingers on screen
                        // In mode 4, the second finger lifting is only reported to the click
                        // thread.
                        if ( clickThread.isRunning() ) {
                            clickThread.pointer2Up();
                        }
                        break;
                    case 3: // back to 1 finger pan, anchor unchanged
                        panMode = 0;
                        break;
                    case 1:
                        // Modes 1 and 2 keep pixel anchors, so the remaining finger's position is
                        // converted to world coordinates before the pan resumes.
                        anchorPos = renderer.screenToWorld( x1, y1, 0.45f );
                        panMode = 0;
                        break;
                    case 2: // 2 fingers tilting: one finger is still down (moving). Second finger just removed
                        anchorPos = renderer.screenToWorld( x1, y1, 0.45f );
                        panMode = 0;
                        break;
                }
                break;
                
            // ACTION_CANCEL is handled like a finger lifting, after which no finger is down.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: // one finger up
            case MotionEvent.ACTION_POINTER_UP:
                switch ( panMode ) {
                    case 4: // no fingers on screen
                        if ( clickThread.isRunning() ) {
                            clickThread.pointer1Up();
                        }
                        break;
                    case 3: // 2 fingers zooming and rotating on 3d space - one finger still down
                        // After pointer 0 lifts, the remaining finger's world point from the last
                        // update is already in secondAnchorPos, so it becomes the pan anchor.
                        anchorPos.setCoords( secondAnchorPos.x, secondAnchorPos.y, 0 );
                        panMode = 0;
                        break;
                    case 1:
                        // Pointer 1 is still down; its pixel position is converted into the world
                        // pan anchor.
                        x2 = MotionEventWrap.getX( event, 1 );
                        y2 = MotionEventWrap.getY( event, 1 );
                        anchorPos = renderer.screenToWorld( x2, y2, 0.45f );
                        panMode = 0;
                        break;
                    case 2: // 2 fingers tilting: one finger still down
                        x2 = MotionEventWrap.getX( event, 1 );
                        y2 = MotionEventWrap.getY( event, 1 );
                        anchorPos = renderer.screenToWorld( x2, y2, 0.45f );
                        panMode = 0;
                        break;
                    case 0: // 1 finger moving while: finger up
                        // Ending a pan starts kinetic panning unless ACTION_POINTER_2_DOWN arrived
                        // during the gesture, and the mode returns to 4.
                        if ( kineticPanning ) {
                            renderer.startKineticPanning();
                        }
                        panMode = 4;
                        break;
                }
                // Cancel always ends in mode 4, including from two-finger modes that the switch
                // above just set to 0.
                if ( event.getAction() == MotionEvent.ACTION_CANCEL ) {
                    panMode = 4;
                }
                break;
        }
        // Every event is reported as consumed.
        return true;
    }

    @Override
    public final void click( final float xPos, final float yPos ) {
        // Clicks go to the renderer unchanged.
        renderer.click( xPos, yPos );
    }

    @Override
    public final void longClick( final float xPos, final float yPos ) {
        // A long click is reported to the renderer and then starts a one-finger pan anchored at
        // that point.
        renderer.longClick( xPos, yPos );
        singlePointer( xPos, yPos );
    }

    @Override
    public final void doubleClick( final float xPos, final float yPos ) {
        // A double click zooms in one level, only when the option allows it.
        if ( options.isDoubleClickZoomIn() ) {
            renderer.zoom( 1 );
        }
    }

    @Override
    public final void dualClick() {
        // A dual click zooms out one level, only when the option allows it.
        if ( options.isDualClickZoomOut() ) {
            renderer.zoom( -1 );
        }
    }

    @Override
    public final void onStartMapping() {
        // Do nothing
    }

    @Override
    public final void onStopMapping() {
        // Stops the click thread; a later first-finger down calls init again if the thread is not
        // running.
        clickThread.stopThread();
    }


    @Override
    public void singlePointer( float x1, float y1 ) {
        // Starts a one-finger pan from any mode, anchored at the world point under the given
        // screen position.
        anchorPos = renderer.screenToWorld( x1, y1, 0.45f );
        panMode = 0;
    }


    @Override
    public void dualPointer( float x1, float y1, float x2, float y2 ) {
        // Starts two-finger classification with pixel anchors and zeroed accumulators, matching
        // the mode 0 transitions in onTouchEvent.
        anchorPos.setCoords( x1, y1, 0 );
        secondAnchorPos.setCoords( x2, y2, 0 );
        panAccumulator.setCoords( 0, 0, 0 );
        tiltAccumulator.setCoords( 0, 0, 0 );
        panMode = 1;
    }
}

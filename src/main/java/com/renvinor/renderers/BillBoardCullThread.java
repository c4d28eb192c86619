package com.renvinor.renderers;

import com.renvinor.components.CameraState;
import com.renvinor.components.Components;
import com.renvinor.geometry.BillBoard;
import com.renvinor.layers.Layers;
import com.renvinor.style.BillBoardStyle;
import com.renvinor.vectorlayers.BillBoardLayer;
import com.renvinor.vectorlayers.VectorLayer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Background thread that reruns billboard placement after a requested delay. cullTime holds the
 * earliest pending deadline, and Long.MAX_VALUE means nothing is pending. The thread starts itself
 * at low priority on construction.
 */
public class BillBoardCullThread extends Thread {
    private volatile boolean stop;
    private volatile boolean started;

    private volatile long cullTime = Long.MAX_VALUE;

    private MapRenderer mapRenderer;
    private Layers layers;

    public BillBoardCullThread(MapRenderer mapRenderer, Components components) {
        this.mapRenderer = mapRenderer;
        this.layers = components.layers;
        setPriority(MIN_PRIORITY);
        start();
    }

    public void startTasks() {
        synchronized (this) {
            started = true;
            notify();
        }
    }

    public boolean isEmptyTaskList() {
        synchronized (this) {
            return cullTime == Long.MAX_VALUE;
        }
    }

    public void addTask(BillBoardLayer<? extends BillBoard> layer, int delay) {
        synchronized (this) {
            // Requests are dropped until startTasks() has been called.
            if (!started) {
                return;
            }
            // Deadlines merge to the earliest. Asking for +200 ms and then +50 ms yields a single
            // pass at +50 ms.
            cullTime = Math.min(cullTime, System.currentTimeMillis() + delay);
            notify();
        }
    }

    @Override
    public void run() {
        while (!stop) {
            long waitUntil = 0;

            long curTime = System.currentTimeMillis();
            synchronized (this) {
                // Deadlines within 1 ms of now count as due.
                if (cullTime > curTime + 1) {
                    waitUntil = cullTime;
                } else {
                    // The deadline is cleared before culling, so a task added while
                    // placeBillBoards runs sets a fresh deadline and triggers another pass.
                    cullTime = Long.MAX_VALUE;
                }
            }

            if (waitUntil != 0) {
                synchronized (this) {
                    try {
                        // wait(0) blocks until notify; otherwise the thread waits for the
                        // remaining time. The loop re-reads cullTime afterwards, because waking
                        // may come from notify, a timeout or a spurious wakeup. A task or stop that
                        // came since cullTime was read skips the wait.
                        if (!stop && cullTime == waitUntil) {
                            wait(waitUntil == Long.MAX_VALUE ? 0 : waitUntil - curTime);
                        }
                    } catch (InterruptedException e) {
                    }
                }
                continue;
            }

            if (this.placeBillBoards()) {
                mapRenderer.requestRenderView();
            }
        }
    }

    public void exitThread() {
        synchronized (this) {
            // notify wakes a thread parked in wait(0) so that it sees stop.
            stop = true;
            notify();
        }
    }

    public void joinThread() {
        try {
            join();
        } catch (InterruptedException e) {
            return;
        }
        // References are released only after the thread has ended. If join is interrupted they
        // stay set.
        mapRenderer = null;
        layers = null;
    }

    private boolean placeBillBoards() {
        // Collect visible set of BillBoards
        List<VectorLayer> vectorLayers = layers.getVectorLayers();
        List<BillBoard> billBoards = new ArrayList<BillBoard>();
        for (VectorLayer vectorLayer : vectorLayers) {
            if (vectorLayer instanceof BillBoardLayer<?>) {
                List<? extends BillBoard> visibleElements = ((BillBoardLayer<?>) vectorLayer).getVisibleElements();
                if (visibleElements == null) {
                    continue;
                }
                billBoards.addAll(visibleElements);
            }
        }
        // Check if any board is hidden or does not allow overlap
        boolean cullNeeded = false;
        for (BillBoard billBoard : billBoards) {
            if (!billBoard.getInternalState().visible) {
                cullNeeded = true;
                break;
            }
            BillBoardStyle style = (BillBoardStyle) billBoard.getInternalState().activeStyle;
            if (style != null && !style.allowOverlap) {
                cullNeeded = true;
                break;
            }
        }
        // Nothing to do when every board is already visible and each one allows overlap or has no
        // style.
        if (!cullNeeded) {
            return false;
        }

        // Sort billboards using priority queue. This is to be able to search "best" solution for display
        PriorityQueue<BillBoard> billBoardQueue = new PriorityQueue<BillBoard>(1, new Comparator<BillBoard>() {
            // A negative result polls b1 first. PriorityQueue leaves the order of boards tied on
            // all three keys unspecified.
            public int compareBoards(BillBoard b1, BillBoard b2) {
                // Boards that allow overlap come first
                BillBoardStyle s1 = (BillBoardStyle) b1.getInternalState().activeStyle;
                BillBoardStyle s2 = (BillBoardStyle) b2.getInternalState().activeStyle;
                int r = (s2 != null ? (s2.allowOverlap ? 1 : 0) : 0);
                r -= (s1 != null ? (s1.allowOverlap ? 1 : 0) : 0);
                if (r != 0) {
                    return r;
                }

                // Then boards with higher placement priority
                r = (s2 != null ? s2.placementPriority : 0);
                r -= (s1 != null ? s1.placementPriority : 0);
                if (r != 0) {
                    return r;
                }

                // Then boards that were visible previously
                r = (b2.getInternalState().visible ? 1 : 0);
                r -= (b1.getInternalState().visible ? 1 : 0);
                return r;
            }

            @Override
            public int compare(BillBoard object1, BillBoard object2) {
                return compareBoards(object1, object2);
            }
        });
        billBoardQueue.addAll(billBoards);

        // Now fit boards in order
        CameraState cam = mapRenderer.getCameraState();
        // A new generator each pass starts with an empty quadtree, so boards polled earlier claim
        // space first.
        BillBoardPlacementGenerator inserter = new BillBoardPlacementGenerator(cam);
        boolean ret = false;
        for (BillBoard billBoard = billBoardQueue.poll(); billBoard != null; billBoard = billBoardQueue.poll()) {
            boolean wasVisible = billBoard.getInternalState().visible;
            boolean isVisible = wasVisible;

            // Visible boards that still fit keep their place; others are fitted anew,
            // and a redraw is needed if the board is or was visible
            if (!wasVisible || !inserter.add(billBoard)) {
            	isVisible = inserter.fitAndAdd(billBoard);
            	// A board that was hidden and stays hidden needs no redraw.
            	if (isVisible || wasVisible) {
                    ret = true;
            	}
            }
            billBoard.getInternalState().visible = isVisible;
        }
        return ret;
    }
}

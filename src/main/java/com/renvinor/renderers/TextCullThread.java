/*
 * Hides overlapping map texts on a low-priority background thread and re-shows or moves hidden
 * ones. addTask only takes effect after startTasks, and cullTime, guarded by this object's
 * monitor, holds the earliest pending deadline. The run loop sleeps until that deadline, clears
 * it, then places every text that the text layers report as visible, in priority order, through a
 * fresh TextPlacementGenerator. It asks the renderer to redraw when any text was shown, hidden or
 * moved, and exitThread ends the loop.
 */
package com.renvinor.renderers;

import com.renvinor.components.CameraState;
import com.renvinor.components.Components;
import com.renvinor.geometry.Text;
import com.renvinor.layers.Layers;
import com.renvinor.style.TextStyle;
import com.renvinor.vectorlayers.TextLayer;
import com.renvinor.vectorlayers.VectorLayer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Thread to delete collided texts
 */
public class TextCullThread extends Thread {
	private final MapRenderer mapRenderer;
	private final Layers layers;

	/**
	 * Set only by startTasks; until then addTask drops every request.
	 */
	private volatile boolean started;
	private volatile boolean stop;
	private volatile long cullTime;

	public TextCullThread(MapRenderer mapRenderer, Components components) {
		this.mapRenderer = mapRenderer;
		this.layers = components.layers;
		// Long.MAX_VALUE means no pass is pending, so the thread started below first waits for a
		// notify.
		this.cullTime = Long.MAX_VALUE;
		
		setPriority(Thread.MIN_PRIORITY);
		start();
	}
	
	public void startTasks() {
		synchronized(this) {
			started = true;
			notify();
		}
	}

	public boolean isEmptyTaskList() {
		synchronized(this) {
			return cullTime == Long.MAX_VALUE;
		}
	}

	public void addTask(TextLayer textLayer, int delay) {
		synchronized(this) {
			if (started) {
				// Keeps the earliest deadline: a pending pass at now+500 followed by a request
				// with delay 2000 still runs at now+500.
				cullTime = Math.min(cullTime, System.currentTimeMillis() + delay);
				notify();
			}
		}
	}

	public void run() {
		while (!stop) {
			// Stays 0 when a pass is due now; otherwise it holds the deadline to sleep until.
			long thisCullTime = 0;
			long currentTime = System.currentTimeMillis();
			synchronized(this) {
				// A deadline within 1 ms counts as due, which also keeps the timeout below at 2 ms
				// or more, since a computed timeout of 0 would block until notify.
				if (cullTime <= currentTime + 1) {
					cullTime = Long.MAX_VALUE;
				} else {
					thisCullTime = cullTime;
				}
			}

			if (thisCullTime != 0) {
				synchronized (this) {
					try {
						// A timeout of 0 waits until notify. Because notify can wake the thread
						// early, the loop rechecks the deadline. A task or stop that came since
						// cullTime was read skips the wait.
						if (!stop && cullTime == thisCullTime) {
							wait(thisCullTime == Long.MAX_VALUE ? 0 : (thisCullTime - currentTime));
						}
					}
					catch (InterruptedException e) {
					}
				}

				continue;
			}

			if (cullOverlappingTexts()) {
				mapRenderer.requestRenderView();
			}
		}
	}

	public void exitThread() {
		synchronized (this) {
			stop = true;
			notify();
		}
	}

	/**
	 * Returns true when at least one text was shown, hidden or moved; a hidden text that still
	 * finds no place does not count.
	 */
	private boolean cullOverlappingTexts() {
		List<VectorLayer> vectorLayers = layers.getVectorLayers();

        // Collect texts
        List<Text> texts = new ArrayList<Text>();
        for (VectorLayer vectorLayer : vectorLayers) {
            if (vectorLayer instanceof TextLayer) {
                List<Text> layerTexts = ((TextLayer) vectorLayer).getVisibleElements();
                if (layerTexts == null) {
                    continue;
                }
                texts.addAll(layerTexts);
            }
        }

        // Return if no changes
        boolean cullNeeded = false;
        for (Text text : texts) {
            // If text is hidden, attempt to show it again
            if (!text.getInternalState().textVisible) {
                cullNeeded = true;
                break;
            }

            // Check if culling would disable the text
            TextStyle textStyle = (TextStyle) text.getInternalState().activeStyle;
            if (textStyle != null && !textStyle.allowOverlap) {
                cullNeeded = true;
                break;
            }
        }
        // A text with a null style does not trigger a pass here.
        if (!cullNeeded) {
            return false;
        }

        // Sort texts by priority
        PriorityQueue<Text> textQueue = new PriorityQueue<Text>(1, new Comparator<Text>() {
            @Override
            public int compare(Text text1, Text text2) {
                TextStyle style1 = (TextStyle) text1.getInternalState().activeStyle;
                TextStyle style2 = (TextStyle) text2.getInternalState().activeStyle;
                // A null style counts as forbidding overlap with priority 0; a negative result
                // polls text1 first, so overlap-allowed texts go first, then priority 5 before 2,
                // then currently visible texts.
                int cmp1 = (style2 != null ? (style2.allowOverlap ? 1 : 0) : 0)
                        - (style1 != null ? (style1.allowOverlap ? 1 : 0) : 0);
                if (cmp1 != 0) {
                    return cmp1;
                }
                int cmp2 = (style2 != null ? style2.placementPriority : 0)
                        - (style1 != null ? style1.placementPriority : 0);
                if (cmp2 != 0) {
                    return cmp2;
                }
                return (text2.getInternalState().textVisible ? 1 : 0) - (text1.getInternalState().textVisible ? 1 : 0);
            }
        });
        textQueue.addAll(texts);

		// Iterate texts in priority order and find colliding texts
		CameraState camera = mapRenderer.getCameraState();
		TextPlacementGenerator placementGen = new TextPlacementGenerator(camera);
        boolean hasChanges = false;
        while (true) {
            Text text = textQueue.poll();
            if (text == null) {
                break;
            }
            // Position the text and add it to lookup-table
            boolean textVisible = text.getInternalState().textVisible;
            // A visible text that still fits where it is stays put and is not a change.
            if (textVisible && placementGen.add(text)) {
                continue;
            }

            // Attempt to place the text on alternate position
            boolean placed = placementGen.fitAndAdd(text);
            if (placed || textVisible) {
                hasChanges = true;
            }
            text.getInternalState().textVisible = placed;
		}

		return hasChanges;
	}
}

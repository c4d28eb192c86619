/*
 * Runs as a background worker that loads models and texture lists through the subclass's loadModel
 * and loadTextures and publishes the results in maps that other threads read. requestModel and
 * requestTexture enqueue a task, skipping one that is already queued or loading, and wake the
 * worker. run takes the head task and loads it outside any lock. It then copies the matching
 * result map, adds the new entry, swaps the copy in and dequeues the task. The tasks list guards
 * the queue and the pending set, and this loader's own monitor guards the result-map swaps.
 */
package com.renvinor.gfx;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class TileLoader implements Runnable {
  private LinkedList<LoadTask> tasks = new LinkedList<LoadTask>();
  /**
   * Mirrors the queued tasks for fast duplicate checks through LoadTask.equals. A task stays here
   * until the worker has finished it.
   */
  private HashSet<LoadTask> pendingTasks = new HashSet<LoadTask>();
  /**
   * The result maps are never modified in place. Each change copies the map, edits the copy and
   * swaps the reference under this loader's monitor, so readers always see a whole map and no
   * change is lost.
   */
  private volatile Map<Long, Model> models = new HashMap<Long, Model>();
  private volatile Map<Long, List<TextureImage>> textures = new HashMap<Long, List<TextureImage>>();

  public TileLoader() {
  }

  public final boolean isIdle() {
    synchronized (tasks) {
      // Idle requires both an empty queue and no stored results, so results that have not been
      // removed keep the loader non-idle.
      return tasks.isEmpty() && models.isEmpty() && textures.isEmpty();
    }
  }

  public final void requestModel(long modelId) {
    LoadTask task = new LoadTask();
    task.type = LoadTask.TaskType.LOAD_MODEL;
    task.modelId = modelId;

    synchronized (tasks) {
      // Requesting model 7 twice before it finishes adds only one task.
      if (!pendingTasks.contains(task)) {
        pendingTasks.add(task);
        tasks.add(task);
        tasks.notify();
      }
    }
  }

  public final void requestTexture(long subModelId, int textureId, boolean highResolution) {
    LoadTask task = new LoadTask();
    task.type = LoadTask.TaskType.LOAD_TEXTURE;
    task.subModelId = subModelId;
    task.textureId = textureId;
    task.highResolution = highResolution;

    synchronized (tasks) {
      if (!pendingTasks.contains(task)) {
        pendingTasks.add(task);
        tasks.add(task);
        tasks.notify();
      }
    }
  }

  public final Model getModel(long modelId) {
    return models.get(modelId);
  }

  public final List<TextureImage> getTextures(long subModelId, int textureId) {
    // Textures are keyed by (subModelId << 4) + textureId; for example, subModelId 3 with
    // textureId 5 gives 53. removeTextures and run use the same formula.
    return textures.get((subModelId << 4) + textureId);
  }

  public final synchronized void removeModel(long modelId) {
    Map<Long, Model> newModels = new HashMap<Long, Model>(models);
    newModels.remove(modelId);
    models = newModels;
  }

  public final synchronized void removeTextures(long subModelId, int textureId) {
    Map<Long, List<TextureImage>> newTextures = new HashMap<Long, List<TextureImage>>(textures);
    newTextures.remove((subModelId << 4) + textureId);
    textures = newTextures;
  }

  public final synchronized void clear() {
    models = new HashMap<Long, Model>();
    textures = new HashMap<Long, List<TextureImage>>();
  }

  protected abstract Model loadModel(long modelId);

  protected abstract List<TextureImage> loadTextures(long subModelId, int textureId, boolean highResolution);

  @Override
  public void run() {
    boolean done = false;
    while (!done) {
      LoadTask task = null;

      synchronized (tasks) {
        if (tasks.isEmpty()) {
          try {
            // Woken by notify from a request or from stop. After waking, or after an interrupt,
            // the loop rechecks the queue from the top.
            tasks.wait();
          } catch (InterruptedException e) {
          }
          continue;
        } else {
          // The task is only peeked, not removed. It therefore stays in pendingTasks, and further
          // requests for it are still skipped while it loads.
          task = tasks.getFirst();
        }
      }

      switch (task.type) {
        case LOAD_MODEL:
          // Loading runs with neither lock held, so requests and reads can continue meanwhile.
          Model model = loadModel(task.modelId);
          synchronized (this) {
            Map<Long, Model> newModels = new HashMap<Long, Model>(models);
            newModels.put(task.modelId, model);
            models = newModels;
          }
          break;
        case LOAD_TEXTURE:
          List<TextureImage> images = loadTextures(task.subModelId, task.textureId, task.highResolution);
          synchronized (this) {
            Map<Long, List<TextureImage>> newTextures = new HashMap<Long, List<TextureImage>>(textures);
            newTextures.put((task.subModelId << 4) + task.textureId, images);
            textures = newTextures;
          }
          break;
        case STOP:
          done = true;
          break;
        default:
          break;
      }

      // stop may have cleared the queue during the load. The task is therefore removed only if it
      // is still the head, and otherwise the new queue is left intact.
      synchronized (tasks) {
        if (tasks.isEmpty()) {
          continue;
        } else if (tasks.get(0) == task) {
          tasks.removeFirst();
          pendingTasks.remove(task);
        }
      }
    }
  }

  /**
   * Drops all queued work and leaves only a STOP task, which the worker handles next. A load
   * already running still completes and stores its result before the loop ends.
   */
  public final void stop() {
    LoadTask stopTask = new LoadTask();
    stopTask.type = LoadTask.TaskType.STOP;

    synchronized (tasks) {
      pendingTasks.clear();
      pendingTasks.add(stopTask);

      tasks.clear();
      tasks.add(stopTask);

      tasks.notify();
    }
  }

  final static class LoadTask {
    enum TaskType {
      LOAD_MODEL,
      LOAD_TEXTURE,
      STOP
    }
    
    TaskType type;
    long modelId;
    long subModelId;
    int textureId;
    boolean highResolution;

    private LoadTask() {
    }

    @Override
    public final int hashCode() {
      // Equal tasks share a hash. Texture tasks hash only subModelId, so tasks that differ in
      // textureId get the same hash, but equals still tells them apart. Every STOP task hashes to
      // 0 and compares equal to any other STOP task.
      switch (type) {
        case LOAD_MODEL:
          return ((int) modelId << 1) + 1;
        case LOAD_TEXTURE:
          return ((int) subModelId << 1) + 2;
        default:
          return 0;
      }
    }

    @Override
    public final boolean equals(Object obj) {
      if (obj == null || !(obj instanceof LoadTask)) {
        return false;
      }

      LoadTask other = (LoadTask) obj;
      if (other.type != type) {
        return false;
      }

      switch (type) {
        case LOAD_MODEL:
          if (modelId != other.modelId) {
            return false;
          }
          break;
        case LOAD_TEXTURE:
          // highResolution is not compared, so a request that differs only in resolution counts as
          // a duplicate of a pending one.
          if (subModelId != other.subModelId || textureId != other.textureId) {
            return false;
          }
          break;
        default:
          break;
      }
      return true;
    }
  }
}

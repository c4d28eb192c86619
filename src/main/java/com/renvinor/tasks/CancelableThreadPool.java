package com.renvinor.tasks;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs tasks in priority order (higher first, equal priorities in submission order). Queued tasks
 * can be dropped before they start; running ones always finish.
 */
public class CancelableThreadPool {
	private static class PriorityTask implements Runnable, Comparable<PriorityTask> {
		final Runnable task;
		final int priority;
		final Object tag;
		final long sequence;

		PriorityTask(Runnable task, int priority, Object tag, long sequence) {
			this.task = task;
			this.priority = priority;
			this.tag = tag;
			this.sequence = sequence;
		}

		@Override
		public void run() {
			task.run();
		}

		@Override
		public int compareTo(PriorityTask other) {
			if (priority != other.priority) {
				return priority > other.priority ? -1 : 1;
			}
			return sequence < other.sequence ? -1 : (sequence > other.sequence ? 1 : 0);
		}
	}

	private final CancelableThreadPoolExecutor executor;
	private final AtomicLong sequence = new AtomicLong();

	public CancelableThreadPool(int poolSize) {
		executor = new CancelableThreadPoolExecutor(poolSize);
	}

	public void setStatusHandler(CancelableThreadPoolExecutor.StatusHandler handler) {
		executor.setStatusHandler(handler);
	}

	public void execute(Runnable task, int priority) {
		execute(task, priority, null);
	}

	/**
	 * The tag lets cancelWithTags find the task while it is queued.
	 */
	public void execute(Runnable task, int priority, Object tag) {
		executor.execute(new PriorityTask(task, priority, tag, sequence.getAndIncrement()));
	}

	/**
	 * Drops every queued task that has not started.
	 */
	public void cancelAll() {
		for (Runnable task : executor.getQueue().toArray(new Runnable[0])) {
			executor.remove(task);
		}
	}

	/**
	 * Drops the queued tasks whose tag is in tags (compared with equals).
	 */
	public void cancelWithTags(Collection<?> tags) {
		for (Runnable task : executor.getQueue().toArray(new Runnable[0])) {
			Object tag = ((PriorityTask) task).tag;
			if (tag != null && tags.contains(tag)) {
				executor.remove(task);
			}
		}
	}
}

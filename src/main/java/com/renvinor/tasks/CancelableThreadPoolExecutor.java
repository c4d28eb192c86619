package com.renvinor.tasks;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Fixed pool of daemon, low-priority threads fed from a priority queue. Queued tasks must be
 * Comparable; the smallest runs first. Reports to its status handler when it gets work and when
 * all its work is done or removed.
 */
public class CancelableThreadPoolExecutor extends ThreadPoolExecutor {
	/**
	 * Each onActivated is followed by exactly one onDeactivated.
	 */
	public interface StatusHandler {
		void onActivated();
		void onDeactivated();
	}

	private final Object lock = new Object();
	private int taskCount = 0;
	private StatusHandler statusHandler;

	public CancelableThreadPoolExecutor(int poolSize) {
		super(poolSize, poolSize, 0, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r);
				thread.setDaemon(true);
				thread.setPriority(Thread.MIN_PRIORITY);
				return thread;
			}
		});
		// With every worker started, all tasks pass through the queue, so they are ordered and can
		// be removed until a worker takes them.
		prestartAllCoreThreads();
	}

	/**
	 * The handler is called while the count lock is held, so events never arrive out of order. If
	 * the pool has work, the old handler is deactivated and the new one activated.
	 */
	public void setStatusHandler(StatusHandler statusHandler) {
		synchronized (lock) {
			if (this.statusHandler == statusHandler) {
				return;
			}
			if (taskCount > 0 && this.statusHandler != null) {
				this.statusHandler.onDeactivated();
			}
			this.statusHandler = statusHandler;
			if (taskCount > 0 && statusHandler != null) {
				statusHandler.onActivated();
			}
		}
	}

	@Override
	public void execute(Runnable task) {
		// Counted before queueing, so a fast worker cannot finish it before it is counted.
		synchronized (lock) {
			if (taskCount++ == 0 && statusHandler != null) {
				statusHandler.onActivated();
			}
		}
		super.execute(task);
	}

	/**
	 * Removes a queued task that has not started; a removed task counts as done.
	 */
	@Override
	public boolean remove(Runnable task) {
		boolean removed = super.remove(task);
		if (removed) {
			taskDone();
		}
		return removed;
	}

	@Override
	protected void afterExecute(Runnable task, Throwable t) {
		super.afterExecute(task, t);
		taskDone();
	}

	private void taskDone() {
		synchronized (lock) {
			if (--taskCount == 0 && statusHandler != null) {
				statusHandler.onDeactivated();
			}
		}
	}
}

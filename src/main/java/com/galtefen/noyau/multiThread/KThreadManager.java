/*
 * Runs a fixed set of executors, each on its own thread, over one shared request queue guarded by
 * the manager's monitor. registerRequest() queues work, and each thread's loop takes the head only
 * while the state is STARTED. pause() holds queued work and kill() drops it and ends the threads.
 * restart() either lets paused threads go on or builds new threads after INIT or KILLED.
 */
package com.galtefen.noyau.multiThread;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A pool of executors, each on its own thread, that share one queue of requests.
 *
 * @param <E> the executor type
 */
public abstract class KThreadManager<E extends KThreadExecutor> {

	public enum KThreadManagerState {
		INIT, STARTED, PAUSED, KILLED
	}

	private final List<E> executors = new ArrayList<>();
	private final ArrayDeque<KThreadRequest<E>> requests = new ArrayDeque<>();
	private final List<Thread> threads = new ArrayList<>();
	private volatile KThreadManagerState state = KThreadManagerState.INIT;

	/**
	 * Creates the executors at once, so that callers may set them up before the threads start.
	 */
	public KThreadManager(int nThread) {
		// initExecutor is called from this constructor, before a subclass's own fields are set.
		for (int i = 0; i < nThread; i++) {
			executors.add(initExecutor(i));
		}
	}

	public abstract E initExecutor(long id);

	public List<E> getExecutor() {
		return Collections.unmodifiableList(executors);
	}

	public KThreadManagerState getState() {
		return state;
	}

	/**
	 * Queues a request for the next free executor. A killed manager drops it.
	 */
	public synchronized void registerRequest(KThreadRequest<E> request) {
		if (state == KThreadManagerState.KILLED)
			return;
		requests.add(request);
		notifyAll();
	}

	/**
	 * Starts the threads, or lets paused ones take requests again.
	 */
	public synchronized void restart() {
		if (state == KThreadManagerState.STARTED)
			return;
		// From INIT or KILLED there are no live threads, so each executor is revived and gets a
		// new thread. From PAUSED, the old threads just wake up on notifyAll.
		if (state != KThreadManagerState.PAUSED) {
			for (final E e : executors) {
				e.revive();
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						loop(e);
					}
				}, getClass().getSimpleName() + "-" + e.getExecutorId());
				threads.add(t);
				t.start();
			}
		}
		state = KThreadManagerState.STARTED;
		notifyAll();
	}

	/**
	 * The executors finish their running request and take no other until restart.
	 */
	public synchronized void pause() {
		if (state == KThreadManagerState.STARTED)
			state = KThreadManagerState.PAUSED;
	}

	/**
	 * Interrupts the executors, drops the queued requests and waits for the running ones.
	 */
	public void kill() {
		List<Thread> running;
		synchronized (this) {
			state = KThreadManagerState.KILLED;
			requests.clear();
			for (E e : executors) {
				e.markAsInterrupt();
			}
			running = new ArrayList<>(threads);
			threads.clear();
			notifyAll();
		}
		// Joining happens outside the lock, so the threads can take it, see their interrupted flag
		// and return. A kill() called from a request on one of these threads skips its own thread
		// instead of waiting forever.
		for (Thread t : running) {
			if (t == Thread.currentThread())
				continue;
			try {
				t.join();
			} catch (InterruptedException exc) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	private void loop(E executor) {
		while (true) {
			synchronized (this) {
				while (!executor.isInterrupted() && (state != KThreadManagerState.STARTED || requests.isEmpty())) {
					try {
						wait();
					} catch (InterruptedException exc) {
						return;
					}
				}
				if (executor.isInterrupted())
					return;
				executor.take(requests.poll());
			}
			executor.onExecute();
		}
	}
}

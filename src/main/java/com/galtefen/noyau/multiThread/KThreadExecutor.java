/*
 * Holds the state of one pool worker. take() hands it a request and marks it busy, and onExecute()
 * runs the request's start, process and finish steps on the worker thread, then frees it. The
 * manager's loop checks the interrupted flag to let the thread end, and revive() clears it on
 * restart.
 */
package com.galtefen.noyau.multiThread;

import com.galtefen.noyau.debug.KLog;

/**
 * One worker of a {@link KThreadManager}: the manager's thread for it hands each request to
 * onExecute().
 */
public abstract class KThreadExecutor {

	private final long executorId;
	private volatile boolean interrupted = false;
	private volatile boolean available = true;
	private KThreadRequest<KThreadExecutor> request;

	public KThreadExecutor(long executorId) {
		this.executorId = executorId;
	}

	public long getExecutorId() {
		return executorId;
	}

	/**
	 * @return true while no request is given to this executor
	 */
	public boolean isAvailable() {
		return available;
	}

	public boolean isInterrupted() {
		return interrupted;
	}

	/**
	 * Marks this executor as interrupted: it takes no more requests.
	 *
	 * @return true if this call marked it, false if it already was
	 */
	protected synchronized boolean markAsInterrupt() {
		if (interrupted)
			return false;
		interrupted = true;
		return true;
	}

	/**
	 * Called by the manager, under its lock.
	 */
	@SuppressWarnings("unchecked")
	void take(KThreadRequest<?> next) {
		available = false;
		request = (KThreadRequest<KThreadExecutor>) next;
	}

	synchronized void revive() {
		interrupted = false;
	}

	/**
	 * Runs the request taken from the manager; the executor is available again when it returns.
	 */
	protected void onExecute() {
		KThreadRequest<KThreadExecutor> r = request;
		// onProcess runs only if onStart returns true. A RuntimeException from any step is logged
		// and skips the steps after it, but the finally block still frees the executor for the
		// next request.
		try {
			if (r.onStart(this))
				r.onProcess(this);
			r.onFinish(this);
		} catch (RuntimeException exc) {
			KLog.e("stdout", "err: request failed on executor " + executorId, exc);
		} finally {
			request = null;
			available = true;
		}
	}
}

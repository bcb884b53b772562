/*
 * Defines the three steps an executor calls in order for one request: onStart, then onProcess when
 * onStart returns true, then onFinish.
 */
package com.galtefen.noyau.multiThread;

/**
 * A unit of work run by an executor of a {@link KThreadManager}, on the executor's thread.
 *
 * @param <E> the executor type
 */
public interface KThreadRequest<E> {

	/**
	 * @return false to skip onProcess
	 */
	boolean onStart(E executor);

	void onProcess(E executor);

	/**
	 * Called after onStart, whatever it returned.
	 */
	void onFinish(E executor);
}

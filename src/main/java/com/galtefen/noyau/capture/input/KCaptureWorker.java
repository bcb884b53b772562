/*
 * Runs the loop that waits on the input's monitor for each new frame and then processes it outside
 * the lock, so the input can fill the other slot meanwhile.
 */
package com.galtefen.noyau.capture.input;

/**
 * The delivery thread of an input with a two-slot frame chain: the input writes the slot other
 * than getChainIdx() and notifies its own monitor; the worker then swaps the index and processes
 * that slot.
 *
 * @param <T> the input, whose monitor the worker waits on
 */
public abstract class KCaptureWorker<T> implements Runnable {

	private final T mInput;
	private final boolean mSkipOnTimeout;
	private final long mTimer;
	private volatile boolean mStopThread = false;
	private int mChainIdx = 0;

	/**
	 * @param input         the input, notified for each frame
	 * @param skipOnTimeout process nothing when no frame came within timer
	 * @param timer         longest wait for a frame, in ms
	 */
	public KCaptureWorker(T input, boolean skipOnTimeout, long timer) {
		mInput = input;
		mSkipOnTimeout = skipOnTimeout;
		mTimer = timer;
	}

	/**
	 * @param chainIdx the slot that holds the new frame
	 */
	public abstract void onProcess(int chainIdx);

	/**
	 * Read under the input's monitor.
	 */
	public int getChainIdx() {
		return mChainIdx;
	}

	/**
	 * The thread ends at its next wake-up.
	 */
	public void stopThread() {
		mStopThread = true;
	}

	@Override
	public void run() {
		while (!mStopThread) {
			boolean hasFrame;
			synchronized (mInput) {
				long start = System.currentTimeMillis();
				try {
					mInput.wait(mTimer);
				} catch (InterruptedException exc) {
					return;
				}
				if (mStopThread)
					return;
				// With skipOnTimeout, a wake-up that took the whole timer counts as no frame;
				// without it, every wake-up, timeouts included, processes the current slot.
				// Example: at index 0 the input writes slot 1 and notifies, and the worker swaps
				// to 1 and processes slot 1 while the input writes slot 0.
				hasFrame = !mSkipOnTimeout || System.currentTimeMillis() - start < mTimer;
				if (hasFrame)
					mChainIdx = 1 - mChainIdx;
			}
			if (hasFrame)
				onProcess(mChainIdx);
		}
	}
}

/*
 * Adds an FPS meter to the camera. Each delivered frame is counted before it goes on to the base
 * delivery, and the rate is kept as a string for getLastFps().
 */
package com.galtefen.noyau.capture.input;

import com.galtefen.noyau.capture.input.impl.KCaptureCamera;

import java.util.Locale;

/**
 * The camera of the capture activities: a {@link KCaptureCamera} with an FPS meter.
 */
public class KCameraView extends KCaptureCamera {

	private boolean mFpsMeterEnabled = false;
	private long mFpsStart;
	private int mFpsFrames;
	private String mLastFps;

	public boolean isFpsMeterEnable() {
		return mFpsMeterEnabled;
	}

	public void enableFpsMeter() {
		mFpsFrames = 0;
		mFpsMeterEnabled = true;
	}

	public void disableFpsMeter() {
		mFpsMeterEnabled = false;
	}

	/**
	 * @return the frame rate since the meter was enabled, as "12.50 FPS", or null before two frames
	 */
	public String getLastFps() {
		return mLastFps;
	}

	@Override
	protected void deliverAndDrawFrame(KInputFrame frame) {
		if (mFpsMeterEnabled) {
			long now = System.currentTimeMillis();
			// The first frame after enableFpsMeter() only sets the start. For example, frames at 0
			// and 80 ms give (2 - 1) * 1000 / 80 = "12.50 FPS". Math.max keeps two frames in the
			// same millisecond from dividing by zero.
			if (mFpsFrames++ == 0)
				mFpsStart = now;
			else
				mLastFps = String.format(Locale.US, "%.2f FPS", (mFpsFrames - 1) * 1000.0 / Math.max(1, now - mFpsStart));
		}
		super.deliverAndDrawFrame(frame);
	}
}

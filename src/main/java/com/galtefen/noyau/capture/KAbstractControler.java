/*
 * Groups the controls a capture exposes: subclasses implement preview, FPS meter and camera
 * switching. The capture-to-process flag lives here as a volatile field, so a change made on one
 * thread is seen by the thread that hands frames on.
 */
package com.galtefen.noyau.capture;

import com.galtefen.noyau.capture.input.KInputCamId;

/**
 * The controls of a capture: preview, FPS meter, camera switch, and whether frames are handed on
 * to processing.
 */
public abstract class KAbstractControler {

	/**
	 * Starts off, so no frame goes to processing until enableCaptureToProcess() is called.
	 */
	private volatile boolean captureToProcess = false;

	public abstract void enableCaptureToPreview();

	public abstract void disableCaptureToPreview();

	public abstract boolean isFpsMeterEnable();

	public abstract void enableFpsMeter();

	public abstract void disableFpsMeter();

	public abstract String getLastFps();

	/**
	 * @return the camera now selected, or null when the source has none to switch
	 */
	public abstract KInputCamId switchMode();

	public boolean isCaptureToProcess() {
		return captureToProcess;
	}

	public void enableCaptureToProcess() {
		captureToProcess = true;
	}

	public void disableCaptureToProcess() {
		captureToProcess = false;
	}
}

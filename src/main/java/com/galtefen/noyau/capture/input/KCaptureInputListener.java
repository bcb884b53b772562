/*
 * Callbacks of a capture input: start, with the rotated frame size; stop; and each frame, whose
 * returned Mat is what gets drawn.
 */
package com.galtefen.noyau.capture.input;

import org.opencv.core.Mat;

/**
 * Receives the events and frames of a {@link KCaptureInput}.
 */
public interface KCaptureInputListener {

	void onCaptureViewStarted(int width, int height);

	void onCaptureViewStopped();

	/**
	 * @return the frame to draw, or null to draw nothing
	 */
	Mat onCaptureFrame(KInputFrame inputFrame);
}

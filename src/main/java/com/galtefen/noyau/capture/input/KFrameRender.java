package com.galtefen.noyau.capture.input;

import org.opencv.core.Mat;

/**
 * Shows the frames of a {@link KCaptureInput}; the library's caller provides it.
 */
public interface KFrameRender {

	/**
	 * Called with the size of the frames to come.
	 */
	void update(int width, int height);

	/**
	 * Called with each delivered frame, on the input's worker thread.
	 */
	void draw(Mat frame);
}

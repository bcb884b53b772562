/*
 * Lets inputs hand frames on without converting them up front: pushOrientation() is called before
 * rgba(), and release() frees what the conversions made.
 */
package com.galtefen.noyau.capture.input;

import org.opencv.core.Mat;

/**
 * A frame given by an input, converted on demand.
 */
public interface KInputFrame {

	/**
	 * @return the frame in RGBA, mirrored and rotated as last pushed
	 */
	Mat rgba();

	/**
	 * Sets how the next rgba() is oriented.
	 *
	 * @param mirror   flip left to right
	 * @param rotation clockwise rotation in degrees: 0, 90, 180 or 270
	 */
	void pushOrientation(boolean mirror, int rotation);

	void release();
}

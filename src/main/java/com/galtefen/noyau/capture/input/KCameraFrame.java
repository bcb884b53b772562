/*
 * Converts one NV21 camera frame to RGBA on each rgba() call, then mirrors and rotates it as last
 * set by pushOrientation().
 */
package com.galtefen.noyau.capture.input;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * A camera preview frame: an NV21 Mat of height * 3 / 2 rows, the luma plane then the interleaved
 * chroma.
 */
public class KCameraFrame implements KInputFrame {

	private final Mat mYuvFrameData;
	/**
	 * Every rgba() call reuses the two output Mats, so a returned Mat is overwritten by the next
	 * call and freed by release(). The NV21 Mat is never released here.
	 */
	private final Mat mRgba = new Mat();
	private final Mat mRotated = new Mat();
	private boolean mMirror;
	private int mRotation;

	public KCameraFrame(Mat yuvFrameData) {
		mYuvFrameData = yuvFrameData;
	}

	@Override
	public Mat rgba() {
		Imgproc.cvtColor(mYuvFrameData, mRgba, Imgproc.COLOR_YUV2RGBA_NV21, 4);
		if (mMirror)
			Core.flip(mRgba, mRgba, 1);
		// Only 90, 180 and 270 rotate; any other value, 0 included, returns the unrotated mRgba.
		switch (mRotation) {
			case 90:
				Core.rotate(mRgba, mRotated, Core.ROTATE_90_CLOCKWISE);
				return mRotated;
			case 180:
				Core.rotate(mRgba, mRotated, Core.ROTATE_180);
				return mRotated;
			case 270:
				Core.rotate(mRgba, mRotated, Core.ROTATE_90_COUNTERCLOCKWISE);
				return mRotated;
			default:
				return mRgba;
		}
	}

	@Override
	public void pushOrientation(boolean mirror, int rotation) {
		mMirror = mirror;
		mRotation = rotation;
	}

	@Override
	public void release() {
		mRgba.release();
		mRotated.release();
	}
}

/*
 * Stand-in for OpenCV's Android helper org.opencv.android.Utils, which the desktop Java binding
 * (Debian's libopencv-java) lacks. Only the member that the library calls.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

	/**
	 * Makes mat height x width CV_8UC4 and fills it with the bitmap's pixels, in RGBA order.
	 */
	public static void bitmapToMat(Bitmap bitmap, Mat mat) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		// getPixels takes any bitmap config here, whereas OpenCV's bitmapToMat accepts only
		// ARGB_8888 and RGB_565.
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		byte[] rgba = new byte[pixels.length * 4];
		for (int i = 0; i < pixels.length; i++) {
			int argb = pixels[i];
			rgba[4 * i] = (byte) (argb >> 16);
			rgba[4 * i + 1] = (byte) (argb >> 8);
			rgba[4 * i + 2] = (byte) argb;
			rgba[4 * i + 3] = (byte) (argb >>> 24);
		}
		mat.create(height, width, CvType.CV_8UC4);
		mat.put(0, 0, rgba);
	}
}

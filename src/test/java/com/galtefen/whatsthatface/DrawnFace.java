/*
 * Draws a blurred cartoon face in greys on a flat grey BGR frame with OpenCV shapes, then hands it
 * out as RGBA, or as NV21 bytes for camera preview callbacks. nv21 builds on rgba, so both forms
 * always show the same picture. The face is built from an oval head, brows, eyes, a nose and a
 * mouth. Each feature is placed and sized as a fraction of s around (cx, cy).
 */
package com.galtefen.whatsthatface;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * The synthetic face that OpenCV's frontal-face cascades find, as RGBA or as the
 * NV21 bytes of a camera preview.
 */
public final class DrawnFace {

	/** A grey frame with the face of size s centred on (cx, cy), or none when s is 0. */
	public static Mat rgba(int width, int height, int s, int cx, int cy) {
		Mat bgr = new Mat(height, width, CvType.CV_8UC3, new Scalar(90, 90, 90));
		// With s of 0 only the uniform grey background is left, which the tests use as a frame
		// with no face.
		if (s > 0) {
			Imgproc.ellipse(bgr, new Point(cx, cy), new Size(0.5 * s, 0.65 * s), 0, 0, 360, grey(200), -1);
			Imgproc.rectangle(bgr, new Point(cx - 0.33 * s, cy - 0.28 * s), new Point(cx - 0.08 * s, cy - 0.22 * s), grey(40), -1);
			Imgproc.rectangle(bgr, new Point(cx + 0.08 * s, cy - 0.28 * s), new Point(cx + 0.33 * s, cy - 0.22 * s), grey(40), -1);
			Imgproc.ellipse(bgr, new Point(cx - 0.2 * s, cy - 0.12 * s), new Size(0.1 * s, 0.05 * s), 0, 0, 360, grey(30), -1);
			Imgproc.ellipse(bgr, new Point(cx + 0.2 * s, cy - 0.12 * s), new Size(0.1 * s, 0.05 * s), 0, 0, 360, grey(30), -1);
			Imgproc.ellipse(bgr, new Point(cx, cy + 0.12 * s), new Size(0.07 * s, 0.04 * s), 0, 0, 360, grey(120), -1);
			Imgproc.ellipse(bgr, new Point(cx, cy + 0.3 * s), new Size(0.18 * s, 0.05 * s), 0, 0, 360, grey(60), -1);
			// The blur sigma grows with the face: s = 100 gives 100 / 60 ≈ 1.67. The (0, 0) size
			// makes OpenCV derive the kernel from that sigma.
			Imgproc.GaussianBlur(bgr, bgr, new Size(0, 0), s / 60.0);
		}
		Mat rgba = new Mat();
		Imgproc.cvtColor(bgr, rgba, Imgproc.COLOR_BGR2RGBA);
		return rgba;
	}

	/** The same frame as a camera gives it: NV21, the Y plane then interleaved V and U. */
	public static byte[] nv21(int width, int height, int s, int cx, int cy) {
		Mat i420 = new Mat();
		Imgproc.cvtColor(rgba(width, height, s, cx, cy), i420, Imgproc.COLOR_RGBA2YUV_I420);
		byte[] planar = new byte[(int) i420.total()];
		i420.get(0, 0, planar);
		byte[] nv21 = planar.clone();
		// I420 holds the Y plane, then a quarter-size U plane, then a quarter-size V plane. For
		// 320x240 that gives y = 76800 and quarter = 19200, so the planes are 115200 bytes in all.
		// Width and height must be even for this layout.
		int y = width * height, quarter = y / 4;
		for (int i = 0; i < quarter; i++) {
			// Each V byte goes to the even slot and each U byte to the odd slot after the Y plane.
			// Every chroma byte of the clone is overwritten, and the copied Y plane stays as it
			// is.
			nv21[y + 2 * i] = planar[y + quarter + i];
			nv21[y + 2 * i + 1] = planar[y + i];
		}
		return nv21;
	}

	private static Scalar grey(int v) {
		return new Scalar(v, v, v);
	}
}

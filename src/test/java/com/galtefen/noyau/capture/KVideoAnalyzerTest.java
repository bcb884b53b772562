/*
 * Checks that KVideoAnalyzer steps through a video's frames by a fixed time step, stops or loops
 * at the end, and rejects bad time ranges. The frames are put into Robolectric's media retriever
 * shadow.
 */
package com.galtefen.noyau.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class KVideoAnalyzerTest {

	private final Uri video = Uri.parse("file:///video.mp4");
	private final int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
	private Context context;

	@Before
	public void setUp() {
		// The OpenCV native library must be loaded before any Mat is made.
		System.loadLibrary("opencv_java");
		context = RuntimeEnvironment.getApplication();
		// Three 4 x 2 frames, red, green and blue, at 0, 0.5 and 1 s; the times are in
		// microseconds.
		for (int i = 0; i < 3; i++) {
			Bitmap frame = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
			frame.eraseColor(colors[i]);
			ShadowMediaMetadataRetriever.addFrame(context, video, i * 500_000L, frame);
		}
	}

	private static byte[] firstPixel(Mat mat) {
		byte[] pixel = new byte[4];
		mat.get(0, 0, pixel);
		return pixel;
	}

	@Test
	public void stepsThroughTheVideoAndStopsOnTheLastFrame() {
		KVideoAnalyzer analyzer = new KVideoAnalyzer(context, video, 0, 1_000_000, 500_000, false);

		KVideoAnalyzer.CaptureResult first = analyzer.capture();
		assertEquals(colors[0], first.getCachedBitmap().getPixel(0, 0));
		Mat mat = first.getBufferedMat();
		assertEquals(2, mat.rows());
		assertEquals(4, mat.cols());
		// The buffered Mat holds RGBA bytes, so pure red reads 255, 0, 0, 255.
		assertArrayEquals(new byte[] {(byte) 255, 0, 0, (byte) 255}, firstPixel(mat));

		assertEquals(colors[1], analyzer.capture().getCachedBitmap().getPixel(0, 0));
		// After the 0.5 s frame the next step reaches the 1 s end, so it is already the last
		// frame, and captures past it keep returning blue.
		assertTrue(analyzer.isLastFrame());
		assertEquals(colors[2], analyzer.capture().getCachedBitmap().getPixel(0, 0));
		assertEquals(colors[2], analyzer.capture().getCachedBitmap().getPixel(0, 0));

		analyzer.reset();
		assertFalse(analyzer.isLastFrame());
		assertEquals(colors[0], analyzer.capture().getCachedBitmap().getPixel(0, 0));
		analyzer.release();
	}

	@Test
	public void loopsBackToTheStart() {
		// With looping on and a start of 0.5 s, the capture after the end goes back to the start,
		// green, not to time 0.
		KVideoAnalyzer analyzer = new KVideoAnalyzer(context, video, 500_000, 1_000_000, 500_000, true);
		assertEquals(colors[1], analyzer.capture().getCachedBitmap().getPixel(0, 0));
		assertEquals(colors[2], analyzer.capture().getCachedBitmap().getPixel(0, 0));
		assertEquals(colors[1], analyzer.capture().getCachedBitmap().getPixel(0, 0));
	}

	@Test
	public void badTimeArgumentsAreRejected() {
		// Start equal to end, start after end, a negative start and a negative step must each
		// throw.
		long[][] bad = {{1000, 1000, 10}, {2000, 1000, 10}, {-10, 1000, 10}, {0, 1000, -1}};
		for (long[] args : bad) {
			try {
				new KVideoAnalyzer(context, video, args[0], args[1], args[2], false);
				fail();
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}

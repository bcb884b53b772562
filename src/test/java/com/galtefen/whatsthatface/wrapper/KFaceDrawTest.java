/*
 * Tests KFace.draw on a Robolectric canvas whose shadow records every line, circle, rect and text
 * call. The faces are filled through setValue with fixed values. A fresh face draws its eyes,
 * label, glass, gender and emotion. A hidden face is drawn in red, and an outdated or reset face
 * draws nothing. One test checks that the scenario pairs are read from the motion array.
 */
package com.galtefen.whatsthatface.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

@RunWith(RobolectricTestRunner.class)
public class KFaceDrawTest {

	private Canvas canvas;
	private ShadowLegacyCanvas drawn;

	@Before
	public void setUp() {
		System.loadLibrary("opencv_java");
		canvas = new Canvas(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
		// The shadow records the drawing calls that the asserts count.
		drawn = Shadow.extract(canvas);
	}

	/** A face as WData.collectData fills it: eyes, glass vote 7 of 5, gender votes 1 male and 3 female, happy at 80. */
	private static KFace face(long timeStamp, boolean visible) {
		KFace face = new KFace();
		face.setValue(3, 100, 100, 128, 128, 20, 36, 38, 25, 38, 48, 70, 36, 38, 25, 90, 48, 0f, 45, 32, 38, 25, 7, 5,
				new int[] {1, 1, 3, 4, 0}, new int[] {1, 3, 1, 80, 0}, null, new int[] {0, 2, 0}, timeStamp, visible);
		return face;
	}

	private List<String> texts() {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < drawn.getTextHistoryCount(); i++)
			texts.add(drawn.getDrawnTextEvent(i).text);
		return texts;
	}

	@Test
	public void aFreshFaceIsDrawnWithItsEyesLabelGlassGenderAndEmotion() {
		KFace.draw(KFaceDrawMode.RECTANGLE, canvas, 1.0, 0, 0, 640, 480, face(System.currentTimeMillis(), true));

		// The two recorded circles are the face's two eyes.
		assertEquals(2, drawn.getCirclePaintHistoryCount());
		// The drawn texts include the id 3, the glass vote 7, the gender value 1 and the emotion
		// name "Happy".
		assertTrue(texts().containsAll(List.of("3", "7", "1", "Happy")));
		assertEquals(Color.rgb(250, 130, 250), drawn.getDrawnLine(0).paint.getColor());
		// The face box and its other features add at least five rectangles.
		assertTrue(drawn.getRectPaintHistoryCount() >= 5);
	}

	@Test
	public void scenarioPairsAreReadAfterTheMotionHeader() {
		KFace face = new KFace();
		// setValue runs twice, as two collects would, before the scenarios are read.
		for (int collect = 0; collect < 2; collect++)
			face.setValue(0, 100, 100, 128, 128, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0f, 0, 0, 0, 0, 0, 5,
					null, null, null, new int[] {0, 2, 30, 30, 1, 12, 0}, System.currentTimeMillis(), true);

		assertEquals(List.of(Pair.create(KMotionEvent.SMILE, true), Pair.create(KMotionEvent.MOVE_LEFT, false)), face.getScenarios());
	}

	@Test
	public void aHiddenFaceIsRed() {
		KFace face = new KFace();
		face.setValue(0, 100, 100, 128, 128, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0f, 0, 0, 0, 0, 0, 5,
				null, null, null, null, System.currentTimeMillis(), false);
		KFace.draw(KFaceDrawMode.RECTANGLE, canvas, 1.0, 0, 0, 640, 480, face);

		// Only the box, in red, and the id "0" are drawn for a face that is not visible.
		assertEquals(Color.rgb(250, 0, 0), drawn.getDrawnLine(0).paint.getColor());
		assertEquals(List.of("0"), texts());
	}

	@Test
	public void outdatedOrResetFacesDrawNothing() {
		// A time stamp 2000 ms old makes the face outdated. The reset face is fresh but has been
		// cleared.
		KFace old = face(System.currentTimeMillis() - 2000, true);
		KFace reset = face(System.currentTimeMillis(), true);
		reset.reset();
		KFace.draw(KFaceDrawMode.RECTANGLE, canvas, 1.0, 0, 0, 640, 480, old, reset);

		assertEquals(0, drawn.getLinePaintHistoryCount());
		assertEquals(0, drawn.getTextHistoryCount());
	}
}

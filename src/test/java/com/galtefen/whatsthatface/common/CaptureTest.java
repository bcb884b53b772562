/*
 * Tests the camera capture path of the captcha service. Robolectric cameras receive NV21 frames,
 * the service processes them on its own threads, and it reports through the listener, the face
 * callbacks and an optional KFrameRender. The counters and renderSize are written from those
 * threads and read by the test thread, hence the atomics and volatile. Tests cover detection
 * results, frame throttling, pause and resume, camera facing and mirroring, and how connect errors
 * are reported.
 */
package com.galtefen.whatsthatface.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.hardware.Camera;

import com.galtefen.noyau.capture.input.KFrameRender;
import com.galtefen.noyau.capture.input.KInputCamId;
import com.galtefen.noyau.capture.input.impl.KCaptureCamera;
import com.galtefen.whatsthatface.DrawnFace;
import com.galtefen.whatsthatface.TestCamera;
import com.galtefen.whatsthatface.captchaface.CaptchaServiceStandalone;
import com.galtefen.whatsthatface.captchaface.CaptchaUtils;
import com.galtefen.whatsthatface.wrapper.KFace;
import com.galtefen.whatsthatface.wrapper.KFacesData;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

	/**
	 * Built in setUp rather than at declaration, because DrawnFace needs OpenCV, and that is only
	 * available after loadPlugin.
	 */
	private byte[] FACE, BLANK;

	private Application app;
	private CaptchaServiceStandalone service;
	private final AtomicInteger detected = new AtomicInteger(), nothing = new AtomicInteger(), lastCount = new AtomicInteger();
	private final AtomicInteger processed = new AtomicInteger(), drawn = new AtomicInteger(), pupilsDrawn = new AtomicInteger();
	private volatile String renderSize;

	private final KFrameRender render = new KFrameRender() {
		@Override
		public void update(int width, int height) {
			renderSize = width + "x" + height;
		}

		@Override
		public void draw(Mat frame) {
			Mat red = new Mat();
			// Equal lower and upper bounds match only pixels of exactly RGBA (250, 0, 0, 255).
			// Their count shows whether the pupils were drawn into the frame.
			Core.inRange(frame, new Scalar(250, 0, 0, 255), new Scalar(250, 0, 0, 255), red);
			pupilsDrawn.addAndGet(Core.countNonZero(red));
			drawn.incrementAndGet();
		}
	};

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		CaptchaUtils.loadPlugin(app);
		FACE = DrawnFace.nv21(320, 240, 100, 160, 120);
		BLANK = DrawnFace.nv21(320, 240, 0, 0, 0);
		service = CaptchaUtils.createInstance(app, "key");
		// The limits match the 320x240 test frames, so the renderer and the results report
		// 320x240.
		service.getInputConfig().maxWidth = 320;
		service.getInputConfig().maxHeight = 240;
		// The listener counts every frame it is given. It always returns true, because the count
		// is at least 1 after the increment.
		service.setListener(mat -> processed.incrementAndGet() > 0);
		service.setOnFaceDetectionCompleted(new WTFOnFaceDetectionCompleted() {
			@Override
			public void onDetected(int count) {
				lastCount.set(count);
				detected.incrementAndGet();
			}

			@Override
			public void onNothing() {
				nothing.incrementAndGet();
			}
		});
	}

	@After
	public void tearDown() {
		CaptchaUtils.destroyInstance();
	}

	private Camera camera() {
		return service.getCaptureManager().getInput().getCamera();
	}

	@Test
	public void recordFindsTheFaceOfTheCameraFramesAndNoneOnBlankOnes() throws Exception {
		TestCamera.add(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		service.load();
		service.record(app, render, true, true);
		// update is called from record, before any frame arrives, with the capped input size.
		assertEquals("320x240", renderSize);

		TestCamera.feedUntil(camera(), FACE, () -> detected.get() > 0);
		assertEquals(1, lastCount.get());
		assertTrue(processed.get() > 0);
		// Pupil pixels may appear only in a later frame than the first detection, so frames are
		// fed again.
		TestCamera.feedUntil(camera(), FACE, () -> pupilsDrawn.get() > 0);

		KFacesData result = service.getResult(true);
		assertEquals(1, result.getDetectCount());
		KFace face = result.getFaces()[0];
		Rect box = face.getPosition();
		assertEquals(160, box.x + box.width / 2, 15);
		assertEquals(120, box.y + box.height / 2, 15);
		assertTrue(face.getLeftEye().getPupil().x > box.x);
		assertTrue(face.getTopNoze().width > 0);
		assertTrue(face.getTimeStamp() > 0);
		assertEquals(320, result.getProcessInfos().getFrameWidth());
		assertEquals(320, service.getFrameWidth());
		assertEquals(240, service.getFrameHeight());

		TestCamera.feedUntil(camera(), BLANK, () -> nothing.get() > 0);
		// getResult(false) returns the same object again, while getResult(true) refreshes it to
		// the blank frame's empty result.
		assertSame(result, service.getResult(false));
		assertEquals(0, service.getResult(true).getDetectCount());
	}

	@Test
	public void framesCloserThanTheMinimumTimeAreSkipped() throws Exception {
		TestCamera.add(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		// With 60 s as the minimum time between processed frames, only the first of the frames fed
		// here is processed.
		service.getDetectionConfig().faceMinThreadTime = 60_000;
		service.load();
		// This record call passes no renderer, so drawn stays 0, and only processed can end the
		// wait.
		service.record(app, true, true);
		TestCamera.feedUntil(camera(), FACE, () -> drawn.get() + processed.get() > 0);
		for (int i = 0; i < 5; i++) {
			shadowOf(camera()).invokePreviewCallback(FACE);
			Thread.sleep(40);
		}
		assertEquals(1, processed.get());
		assertEquals(1, detected.get());
	}

	@Test
	public void pauseStopsTheCameraAndRecordGoesOn() throws Exception {
		TestCamera.add(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		service.load();
		service.record(app, true, true);
		Camera first = camera();
		TestCamera.feedUntil(first, FACE, () -> detected.get() > 0);

		service.pause();
		// Pause releases the camera and clears it from the input. A frame pushed into the old
		// camera afterwards is not processed.
		assertNull(camera());
		assertTrue(shadowOf(first).isReleased());
		int seen = processed.get();
		shadowOf(first).invokePreviewCallback(FACE);
		Thread.sleep(100);
		assertEquals(seen, processed.get());

		// Recording again opens a new camera and calls the renderer's update again.
		service.record(app, render, true, true);
		assertNotSame(first, camera());
		assertEquals("320x240", renderSize);
		TestCamera.feedUntil(camera(), FACE, () -> processed.get() > seen && drawn.get() > 0);

		Camera last = camera();
		// Destroying the instance also releases the camera in use.
		CaptchaUtils.destroyInstance();
		assertTrue(shadowOf(last).isReleased());
	}

	@Test
	public void frontCameraFramesAreMirrored() throws Exception {
		TestCamera.add(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		TestCamera.add(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		service.load(KInputCamId.CAMERA_ID_FRONT);
		service.record(app, true, true);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		// The face is drawn centred at x = 100. Mirroring the 320-wide front frame puts it at 320
		// - 100 = 220.
		TestCamera.feedUntil(camera(), DrawnFace.nv21(320, 240, 100, 100, 120), () -> detected.get() > 0);
		Rect box = service.getResult(true).getFaces()[0].getPosition();
		assertEquals(220, box.x + box.width / 2, 15);
	}

	@Test
	public void anyCameraTakesTheFacingOfTheFirstOne() {
		// With only a front camera registered, load with no argument ends up on the front camera
		// index.
		TestCamera.add(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
		service.load();
		service.record(app, true, true);
		assertNotNull(camera());
		assertEquals(KInputCamId.CAMERA_ID_FRONT, service.getCaptureManager().getInput().getCameraIndex());
	}

	@Test
	public void aMissingFacingOrNoCameraIsAConnectError() {
		final AtomicInteger errors = new AtomicInteger();
		KCaptureCamera.OnCameraConnectError onError = errors::incrementAndGet;
		TestCamera.add(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
		// Asking for the back camera when only a front one exists gives no camera and one call to
		// the error listener.
		service.load(KInputCamId.CAMERA_ID_BACK, onError);
		service.record(app, true, true);
		assertNull(camera());
		assertEquals(1, errors.get());

		CaptchaUtils.destroyInstance();
		// With every camera removed, even CAMERA_ID_ANY fails, and the listener is called a second
		// time.
		ShadowCamera.clearCameraInfo();
		service = CaptchaUtils.createInstance(app, "key");
		service.load(KInputCamId.CAMERA_ID_ANY, onError);
		service.record(app, true, true);
		assertEquals(2, errors.get());

		CaptchaServiceStandalone.buildOnCameraError(app).onError();
		// The toast is posted to the main looper, so it shows only after the looper runs.
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to connect to camera service"));
	}

	@Test
	public void withoutListenerTheConnectErrorOpensADialogOnTheActivity() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// With a null error listener and an Activity as context, the error shows an alert dialog,
		// and the activity is not finished.
		service.load(KInputCamId.CAMERA_ID_ANY, null);
		service.record(activity, true, true);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(activity.isFinishing());
	}
}

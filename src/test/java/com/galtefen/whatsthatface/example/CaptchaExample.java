/*
 * Walks through a typical use of the captcha service. It loads the plugin, sets up the service,
 * records from Robolectric's camera, and prints each frame's faces. The Opened shadow captures the
 * camera the service opened, so frames can be pushed into it. A semaphore released by both face
 * callbacks paces the loop, one result per frame, before the scenario and destroy steps.
 */
package com.galtefen.whatsthatface.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;

import com.galtefen.noyau.capture.input.KInputCamId;
import com.galtefen.whatsthatface.DrawnFace;
import com.galtefen.whatsthatface.TestCamera;
import com.galtefen.whatsthatface.captchaface.CaptchaServiceStandalone;
import com.galtefen.whatsthatface.captchaface.CaptchaUtils;
import com.galtefen.whatsthatface.common.WTFOnFaceDetectionCompleted;
import com.galtefen.whatsthatface.wrapper.KFace;
import com.galtefen.whatsthatface.wrapper.KFacesData;
import com.galtefen.whatsthatface.wrapper.KMotionEvent;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * What an app does with the captcha service, on Robolectric's camera: a few frames of a drawn
 * face, then a blank one. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestCamera.Opened.class)
public class CaptchaExample {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TestCamera.add(0, Camera.CameraInfo.CAMERA_FACING_BACK);

		CaptchaUtils.loadPlugin(app);
		CaptchaServiceStandalone service = CaptchaUtils.createInstance(app, "my licence key");
		service.getInputConfig().maxWidth = 320;
		service.getInputConfig().maxHeight = 240;
		service.getDetectionConfig().trackerDropTime = 0; // forget a face as soon as it is gone
		final Semaphore results = new Semaphore(0);
		service.setOnFaceDetectionCompleted(new WTFOnFaceDetectionCompleted() {
			@Override
			public void onDetected(int count) {
				results.release();
			}

			@Override
			public void onNothing() {
				results.release();
			}
		});
		service.setOnFailed(code -> System.out.println("scenario refused, code " + code));

		service.load(KInputCamId.CAMERA_ID_ANY);
		service.record(app, true, true);
		// Available because record opened the camera through the Opened shadow.
		Camera camera = TestCamera.Opened.last;

		int[] centres = {120, 160, 200};
		// Runs centres.length + 1 times: three faces moving right across the frame, then one blank
		// frame.
		for (int i = 0; i <= centres.length; i++) {
			byte[] frame = (i < centres.length) ? DrawnFace.nv21(320, 240, 100, centres[i], 120) : DrawnFace.nv21(320, 240, 0, 0, 0);
			// Clears permits left by the previous frame, so only a result for the new frame ends
			// the wait.
			results.drainPermits();
			// Pushes the frame until a callback releases a permit, at most 100 tries of 50 ms
			// each.
			for (int tries = 0; tries < 100 && !results.tryAcquire(50, TimeUnit.MILLISECONDS); tries++) {
				shadowOf(camera).invokePreviewCallback(frame);
			}
			KFacesData data = service.getResult(true);
			System.out.println((i < centres.length ? "face frame " + i : "blank frame") + ": " + data.getDetectCount() + " face(s)");
			for (int f = 0; f < data.getDetectCount(); f++) {
				KFace face = data.getFaces()[f];
				System.out.println("  face " + face.getId() + " at " + face.getPosition() + ", rotation " + face.getRotationAngle() + ", motion " + face.getCurrentMotionState() + " " + face.getCurrentMotionEvent());
			}
			Thread.sleep(30); // past faceMinThreadTime
		}

		// The return value is ignored. A refusal shows only through the onFailed print.
		service.submitScenario(new KMotionEvent[] {KMotionEvent.MOVE_LEFT, KMotionEvent.MOVE_RIGHT}, 5000, 1000);
		CaptchaUtils.destroyInstance();
		System.out.println("instance destroyed: " + !CaptchaUtils.isInit());
	}
}

/*
 * Tests the Java-threaded WTFServiceJava with a camera input. A detected face must lead to the
 * eyes stage, and then to the gender, glass and emotion stages. Every callback appends to events,
 * tagged when it runs on the test's main thread. The tests check the order of the stages, that a
 * stage can be turned off, and that killing or stopping the executors leaves nothing running.
 */
package com.galtefen.whatsthatface.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.hardware.Camera;

import com.galtefen.noyau.capture.input.impl.KCaptureCamera;
import com.galtefen.noyau.multiThread.KThreadExecutor;
import com.galtefen.noyau.multiThread.KThreadManager;
import com.galtefen.noyau.wrapper.KWrapperThreadExecutor;
import com.galtefen.whatsthatface.DrawnFace;
import com.galtefen.whatsthatface.TestCamera;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JavaServiceTest {

	/** The subclass that a user of the deprecated service writes. */
	static class CameraService extends WTFServiceJava<KCaptureCamera> {
		/**
		 * Subclass that supplies a KCaptureCamera as the service's input.
		 */
		CameraService(Context ctx) {
			super(ctx);
		}

		@Override
		public KCaptureCamera initServiceInput() {
			return new KCaptureCamera();
		}
	}

	private Application app;
	private CameraService service;
	private final List<String> events = new CopyOnWriteArrayList<>();
	/**
	 * Replaced by tests to block or slow the face callback. It is volatile because it is read on
	 * executor threads.
	 */
	private volatile Runnable onFace = () -> { };
	private byte[] face;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// This test loads the OpenCV and native libraries and unpacks the assets itself, instead
		// of going through CaptchaUtils.loadPlugin.
		System.loadLibrary("opencv_java");
		System.loadLibrary("whatsthatface");
		WTFService.initFiles(app);
		face = DrawnFace.nv21(320, 240, 100, 160, 120);
		TestCamera.add(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		service = new CameraService(app);
		service.getInputConfig().maxWidth = 320;
		service.getInputConfig().maxHeight = 240;
		service.setOnFaceDetectionCompleted(new WTFOnFaceDetectionCompleted() {
			@Override
			public void onDetected(int count) {
				event("face " + count);
				onFace.run();
			}

			@Override
			public void onNothing() {
				event("nothing");
			}
		});
		service.setOnEyesDetectionCompleted(() -> event("eyes"));
		service.setOnGenderCompleted(() -> event("gender"));
		service.setOnGlassCompleted(() -> event("glass"));
		service.setOnEmotionCompleted(() -> event("emotion"));
	}

	private void event(String name) {
		// The suffix marks a callback that ran on the thread that built the test, where no stage
		// should run.
		events.add(name + (Thread.currentThread() == mainThread ? " on the main thread" : ""));
	}

	/**
	 * Set when the test object is built, on the thread that later runs setUp and the test method.
	 */
	private final Thread mainThread = Thread.currentThread();

	private Camera camera() {
		return service.getCaptureManager().getInput().getCamera();
	}

	private KThreadManager<?> faceManager() {
		return service.getCaptureManager().getManager();
	}

	@Test
	public void aFaceFrameRunsTheWholeChainOnExecutorThreads() throws Exception {
		service.implLoad();
		service.record(app, true, true);
		// Waits until all three stages that follow the eyes stage have reported.
		TestCamera.feedUntil(camera(), face, () -> events.contains("gender") && events.contains("glass") && events.contains("emotion"));

		int eyes = events.indexOf("eyes");
		assertTrue(events.indexOf("face 1") < eyes);
		// The order must be face, then eyes, then each of gender, glass and emotion.
		assertTrue(eyes < events.indexOf("gender") && eyes < events.indexOf("glass") && eyes < events.indexOf("emotion"));
		assertTrue(service.getLastResultTriggered() > 0);
		assertEquals(1, service.getResult(true).getDetectCount());
		service.stop();
	}

	@Test
	public void aBlankFrameGivesNothing() throws Exception {
		service.implLoad();
		service.record(app, true, true);
		TestCamera.feedUntil(camera(), DrawnFace.nv21(320, 240, 0, 0, 0), () -> events.contains("nothing"));
		assertFalse(events.contains("eyes"));
		service.stop();
	}

	@Test
	public void aStageTurnedOffHasNoCallback() throws Exception {
		service.getDetectionConfig().genderDetection = false;
		service.implLoad();
		service.record(app, true, true);
		TestCamera.feedUntil(camera(), face, () -> events.contains("glass") && events.contains("emotion"));
		// Leaves time for a late gender callback before asserting that none came.
		Thread.sleep(100);
		assertFalse(events.contains("gender"));
		service.stop();
	}

	@Test
	public void anInterruptedExecutorQueuesNoEyesRequest() throws Exception {
		final CountDownLatch inCallback = new CountDownLatch(1);
		// Holds the face callback until the face manager is KILLED, for at most 100 × 10 ms = 1 s.
		// Any eyes request would then be queued only after the kill.
		onFace = () -> {
			inCallback.countDown();
			for (int i = 0; i < 100 && faceManager().getState() != KThreadManager.KThreadManagerState.KILLED; i++)
				sleep(10);
		};
		service.implLoad();
		service.record(app, true, true);
		TestCamera.feedUntil(camera(), face, () -> inCallback.getCount() == 0);

		faceManager().kill();
		Thread.sleep(200);
		assertFalse(events.contains("eyes"));
		for (KThreadExecutor e : faceManager().getExecutor())
			assertFalse(((KWrapperThreadExecutor<?>) e).getWrapper().isAlive());
		service.stop();
	}

	@Test
	public void stopWithRequestsInFlightEndsThemAll() throws Exception {
		onFace = () -> sleep(100);
		// Two face threads, no minimum time between frames, and a 100 ms callback keep several
		// requests in flight when stop is called.
		service.getDetectionConfig().faceMaxThread = 2;
		service.getDetectionConfig().faceMinThreadTime = 0;
		service.implLoad();
		service.record(app, true, true);
		TestCamera.feedUntil(camera(), face, () -> events.contains("face 1"));

		service.stop();
		int seen = events.size();
		Thread.sleep(200);
		// No event may arrive in the 200 ms after stop. Events must have been recorded, and none
		// may have run on the main thread.
		assertEquals(seen, events.size());
		assertNotEquals(0, seen);
		assertFalse(events.toString().contains("main thread"));
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag, so the loop or caller still sees the interruption.
			Thread.currentThread().interrupt();
		}
	}
}

/*
 * Drives the camera and video capture activities through their life cycle with Robolectric. It
 * checks that frames reach onCaptureToProcess only while capture-to-process is on and the source
 * runs, and that pause, stop and start move the thread manager between its states. The static
 * counters are shared with the activity subclasses because Robolectric builds those instances
 * itself.
 */
package com.galtefen.noyau.capture.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import com.galtefen.noyau.capture.input.KCameraView;
import com.galtefen.noyau.capture.input.KInputCamId;
import com.galtefen.noyau.capture.manager.SimpleThreadExecutor;
import com.galtefen.noyau.multiThread.KThreadManager;
import com.galtefen.noyau.multiThread.KThreadManagerTest;
import com.galtefen.whatsthatface.DrawnFace;
import com.galtefen.whatsthatface.TestCamera;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivitiesTest {

	/**
	 * Counts onCaptureToProcess calls; reset before each test.
	 */
	static final AtomicInteger processed = new AtomicInteger();
	/**
	 * Threads seen in the video activity's onCaptureToProcess, used to count how many deliver
	 * frames at once.
	 */
	static final Set<Thread> loops = ConcurrentHashMap.newKeySet();
	static final Uri VIDEO = Uri.parse("file:///video.mp4");

	/** The subclasses that users of the deprecated activities write. */
	public static class CameraActivity extends KCameraCapture<KThreadManager<SimpleThreadExecutor>> {
		@Override
		public KCameraView initCamera() {
			return new KCameraView();
		}

		@Override
		public KThreadManager<SimpleThreadExecutor> initManager() {
			return KThreadManagerTest.manager(1);
		}

		@Override
		public KCameraControler initControler() {
			return new KCameraControler();
		}

		@Override
		public void onCaptureToProcess(Mat frame) {
			processed.incrementAndGet();
		}
	}

	public static class VideoActivity extends KVideoCapture<KThreadManager<SimpleThreadExecutor>> {
		@Override
		public VideoView initCamera() {
			return new VideoView(this);
		}

		@Override
		public KThreadManager<SimpleThreadExecutor> initManager() {
			return KThreadManagerTest.manager(1);
		}

		@Override
		public KVideoControler initControler() {
			return new KVideoControler();
		}

		@Override
		public Uri getVideoPath() {
			return VIDEO;
		}

		@Override
		public void onCaptureToProcess(Mat frame) {
			loops.add(Thread.currentThread());
			processed.incrementAndGet();
		}
	}

	@Before
	public void setUp() {
		System.loadLibrary("opencv_java");
		processed.set(0);
		loops.clear();
	}

	@Test
	public void cameraActivityHandsCameraFramesOnWhileCaptureToProcessIsOn() throws Exception {
		TestCamera.add(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
		CameraActivity activity = controller.get();
		assertEquals(KThreadManager.KThreadManagerState.STARTED, activity.getManager().getState());
		Camera camera = activity.getCamera().getCamera();
		byte[] frame = DrawnFace.nv21(640, 480, 0, 0, 0);

		activity.getControler().enableFpsMeter();
		// Five frames with capture-to-process still off must reach no processing, while the FPS
		// meter already runs.
		for (int i = 0; i < 5; i++) {
			shadowOf(camera).invokePreviewCallback(frame);
			Thread.sleep(40);
		}
		assertEquals(0, processed.get());
		activity.getControler().enableCaptureToProcess();
		// Feeds frames until one is processed and the meter has seen at least two frames.
		TestCamera.feedUntil(camera, frame, () -> processed.get() > 0 && activity.getControler().getLastFps() != null);
		assertTrue(activity.getControler().getLastFps().endsWith(" FPS"));

		// Only a back camera is added, yet the switch reports CAMERA_ID_FRONT. Its id lies outside
		// the index range, so the failed search for a front camera keeps it.
		assertEquals(KInputCamId.CAMERA_ID_FRONT, activity.getControler().switchMode());
		assertEquals(KInputCamId.CAMERA_ID_BACK, activity.getControler().switchMode());

		// Stopping must release the camera and kill the manager, and starting again must start the
		// manager once more.
		controller.pause().stop();
		assertNull(activity.getCamera().getCamera());
		assertTrue(shadowOf(camera).isReleased());
		assertEquals(KThreadManager.KThreadManagerState.KILLED, activity.getManager().getState());
		controller.start();
		assertEquals(KThreadManager.KThreadManagerState.STARTED, activity.getManager().getState());
	}

	@Test
	public void videoActivityPollsFramesWhilePlaying() throws Exception {
		// A single 8 x 6 frame at time 0 is the only frame the retriever shadow has.
		ShadowMediaMetadataRetriever.addFrame(RuntimeEnvironment.getApplication(), VIDEO, 0, Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888));
		ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class).setup();
		VideoActivity activity = controller.get();
		activity.getControler().enableCaptureToProcess();
		assertEquals(VIDEO.toString(), shadowOf(activity.getCamera()).getVideoURIString());

		// Playback starts only once the prepared listener fires, so the test calls it by hand.
		shadowOf(activity.getCamera()).getOnPreparedListener().onPrepared(new MediaPlayer());
		assertTrue(activity.getCamera().isPlaying());
		// Waits up to about 2.5 s, in 50 ms steps, for two processed frames.
		for (int i = 0; i < 50 && processed.get() < 2; i++)
			Thread.sleep(50);
		assertTrue(processed.get() >= 2);

		controller.pause();
		assertFalse(activity.getCamera().isPlaying());
		assertNull(shadowOf(activity.getCamera()).getOnPreparedListener());
		// The first sleep lets a frame already in flight finish; the count must then stay still
		// over the next 250 ms.
		Thread.sleep(250);
		int seen = processed.get();
		Thread.sleep(250);
		assertEquals(seen, processed.get());
		assertNotNull(activity.getControler());
	}

	@Test
	public void videoLoopOutlivesAMissingFrameAndAQuickPauseAndResume() throws Exception {
		Bitmap frame = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		// The only frame sits at 5 s, so the polls of the first 300 ms find none and nothing is
		// processed; the loop must survive this.
		ShadowMediaMetadataRetriever.addFrame(RuntimeEnvironment.getApplication(), VIDEO, 5_000_000L, frame);
		ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class).setup();
		VideoActivity activity = controller.get();
		activity.getControler().enableCaptureToProcess();
		shadowOf(activity.getCamera()).getOnPreparedListener().onPrepared(new MediaPlayer());
		Thread.sleep(300);
		assertEquals(0, processed.get());
		// Adding a frame at time 0 must then let processing resume without restarting anything.
		ShadowMediaMetadataRetriever.addFrame(RuntimeEnvironment.getApplication(), VIDEO, 0, frame);
		for (int i = 0; i < 50 && processed.get() < 2; i++)
			Thread.sleep(50);
		assertTrue(processed.get() >= 2);

		// After a quick pause and resume and a new prepared call, exactly one thread may call
		// onCaptureToProcess during the 500 ms window.
		controller.pause().resume();
		shadowOf(activity.getCamera()).getOnPreparedListener().onPrepared(new MediaPlayer());
		Thread.sleep(300);
		loops.clear();
		Thread.sleep(500);
		assertEquals(1, loops.size());
		// Pauses at the end so no polling goes on after the test.
		controller.pause();
	}
}

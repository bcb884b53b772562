/*
 * Tests the captcha service through CaptchaUtils. Its single instance lives from createInstance to
 * destroyInstance. The native service finds the drawn face in RGBA frames and fills WData, and the
 * licence refuses scenarios. setUp loads the plugin before every test, and tearDown destroys the
 * instance, so each test starts with none.
 */
package com.galtefen.whatsthatface.captchaface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.galtefen.whatsthatface.DrawnFace;
import com.galtefen.whatsthatface.wrapper.KFace;
import com.galtefen.whatsthatface.wrapper.KFacesData;
import com.galtefen.whatsthatface.wrapper.KMotionEvent;
import com.galtefen.whatsthatface.wrapper.WData;
import com.galtefen.whatsthatface.wrapper.WServiceNative;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Rect;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CaptchaServiceTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		CaptchaUtils.loadPlugin(app);
	}

	@After
	public void tearDown() {
		CaptchaUtils.destroyInstance();
	}

	/**
	 * Each test needs a loaded service. createInstance returns the existing instance while one
	 * lives, whatever key it is given.
	 */
	private CaptchaServiceStandalone loaded() {
		CaptchaServiceStandalone service = CaptchaUtils.createInstance(app, "key");
		service.load();
		return service;
	}

	/** Processes the frame and collects the results as the service does. */
	private static KFacesData process(WServiceNative nativeService, int faceSize) {
		// A 320x240 frame with a face of size 100 centred at (160, 120), the same frame the
		// detection asserts check against.
		nativeService.process(DrawnFace.rgba(320, 240, faceSize, 160, 120));
		WData data = nativeService.getData();
		// getFacesData reflects a process call only after collectData has copied the native
		// results.
		data.collectData();
		return data.getFacesData();
	}

	@Test
	public void loadPluginLoadsTheLibrariesAndTheAssets() {
		assertTrue(CaptchaUtils.isPluginLoaded());
	}

	@Test
	public void oneInstanceUntilDestroyed() {
		try {
			CaptchaUtils.getInstance();
			fail();
		} catch (CaptchaUtils.InstanceNotInitException expected) {
		}
		CaptchaServiceStandalone first = loaded();
		// A second create with another key gives back the same object, not a fresh service.
		assertSame(first, CaptchaUtils.createInstance(app, "other key"));
		assertSame(first, CaptchaUtils.getInstance());
		assertTrue(CaptchaUtils.isInit());

		CaptchaUtils.destroyInstance();
		assertFalse(CaptchaUtils.isInit());
		assertNotSame(first, loaded());
	}

	@Test
	public void loadStartsTheNativeServiceThatFindsTheDrawnFace() throws Exception {
		CaptchaServiceStandalone service = loaded();
		assertTrue(service.startScenario());

		KFacesData data = process(service.getServiceNative(), 100);
		assertEquals(1, data.getDetectCount());
		KFace face = data.getFaces()[0];
		Rect box = face.getPosition();
		assertTrue(face.isVisible());
		// The face box's centre must be within 15 px of the drawn centre, and its width within 40
		// px of the face size of 100.
		assertEquals(160, box.x + box.width / 2, 15);
		assertEquals(120, box.y + box.height / 2, 15);
		assertEquals(100, box.width, 40);
		assertEquals(320, data.getProcessInfos().getFrameWidth());
		assertTrue(service.getServiceNative().getData().shouldDetectEyes());

		// With no process call between the two collects, collectData must leave the face's time
		// stamp unchanged.
		long stamp = face.getTimeStamp();
		Thread.sleep(5);
		service.getServiceNative().getData().collectData();
		assertEquals("native mode collects only new results", stamp, face.getTimeStamp());
	}

	@Test
	public void aBlankFrameFindsNoFace() {
		CaptchaServiceStandalone service = loaded();
		assertEquals(0, process(service.getServiceNative(), 0).getDetectCount());
		// With no face found, the service does not ask for eye detection.
		assertFalse(service.getServiceNative().getData().shouldDetectEyes());
	}

	@Test
	public void scenariosAreRefusedByTheLicence() {
		CaptchaServiceStandalone service = loaded();
		final List<Integer> codes = new ArrayList<>();
		service.setOnFailed(new CaptchaOnFailed() {
			@Override
			public void onFailed(int reason) {
				codes.add(reason);
			}
		});
		// Both submitScenario forms must return false and report 403 to onFailed, once each.
		assertFalse(service.submitScenario(new KMotionEvent[] {KMotionEvent.MOVE_LEFT}, 5000, 1000));
		assertFalse(service.submitScenario(1, 3, 5000, 1000));
		assertEquals(2, codes.size());
		assertEquals(403, (int) codes.get(0));
		assertEquals(403, (int) codes.get(1));

		// Empty and null motion lists are also refused. The recorded motion stays empty
		// throughout.
		assertFalse(service.submitScenario(new KMotionEvent[0], 5000, 1000));
		assertFalse(service.submitScenario(null, 5000, 1000));
		assertEquals(0, service.getServiceNative().getRecordedMotion().length);
	}

	@Test
	public void nativeControls() throws Exception {
		WServiceNative nativeService = loaded().getServiceNative();

		assertTrue(nativeService.pauseService());
		// While paused, process refuses the frame and returns false, until startService.
		assertFalse(nativeService.process(DrawnFace.rgba(320, 240, 100, 160, 120)));
		assertTrue(nativeService.startService());

		// After switchState {0}, the drawn face gives no detection. The six-value state brings
		// detection back.
		assertTrue(nativeService.switchState(new int[] {0}));
		assertEquals(0, process(nativeService, 100).getDetectCount());
		assertTrue(nativeService.switchState(new int[] {1, 1, 1, 0, 0, 0}));

		assertTrue(nativeService.startRecordGender());
		assertEquals(1, process(nativeService, 100).getDetectCount());
		assertTrue(nativeService.stopRecordGender());
		process(nativeService, 100);
		// After gender recording stops, the recorded gender holds the single value -1.
		assertArrayEquals(new int[] {-1}, nativeService.getRecordedGender());

		nativeService.resetCollectedData();
		WData data = nativeService.getData();
		final boolean[] ran = {false};
		data.synchronizedVoid(() -> ran[0] = true);
		assertTrue(ran[0]);
		try {
			// The exception thrown inside the callback passes out of synchronizedVoid.
			data.synchronizedVoid(() -> { throw new IllegalStateException("callback failed"); });
		} catch (IllegalStateException expected) {
		}
		Thread other = new Thread(() -> data.synchronizedVoid(() -> { }));
		// A daemon thread, so that if the lock were never freed, the blocked thread would not keep
		// the JVM alive.
		other.setDaemon(true);
		other.start();
		other.join(2000);
		// The other thread must finish within 2 s, which it can only do if the lock was freed
		// after the failing callback.
		assertFalse("the native lock stays held after a failing callback", other.isAlive());
		data.collectData();
		// After resetCollectedData and no new frame, collecting gives no faces.
		assertEquals(0, data.getFacesData().getDetectCount());
	}
}

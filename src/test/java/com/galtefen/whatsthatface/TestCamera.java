/*
 * Sets up Robolectric's emulated cameras and pushes preview frames into them, so tests can drive
 * the capture code. add registers a camera, and Opened records which camera the code under test
 * opened. feedUntil repeats a frame until a condition holds.
 */
package com.galtefen.whatsthatface;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * The host's part of the camera: Robolectric's cameras, and frames pushed as a device would.
 */
public final class TestCamera {

	/** Adds a camera of that facing, with the focal length that the defaults lack. */
	public static void add(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
		// The camera is opened only to set its parameters. It is then released so the code under
		// test can open it.
		Camera camera = Camera.open(id);
		Camera.Parameters parameters = camera.getParameters();
		parameters.set("focal-length", "4.0");
		camera.setParameters(parameters);
		camera.release();
	}

	/** Keeps the camera that the code opened; registered with @Config(shadows = TestCamera.Opened.class). */
	@Implements(Camera.class)
	public static class Opened extends ShadowCamera {
		public static volatile Camera last;

		@Implementation
		protected static Camera open(int cameraId) {
			// Calls the parent shadow's static open, so the camera is still created by
			// Robolectric; only the reference is kept.
			last = ShadowCamera.open(cameraId);
			return last;
		}
	}

	/** Pushes the frame every 40 ms until done, for at most 5 s. */
	public static void feedUntil(Camera camera, byte[] frame, BooleanSupplier done) throws InterruptedException {
		// 125 pushes 40 ms apart bound the wait at about 5 s.
		for (int i = 0; i < 125 && !done.getAsBoolean(); i++) {
			shadowOf(camera).invokePreviewCallback(frame);
			Thread.sleep(40);
		}
		// Fails the test if the condition still does not hold after the last push.
		assertTrue(done.getAsBoolean());
	}
}

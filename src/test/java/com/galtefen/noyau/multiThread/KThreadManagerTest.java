/*
 * Tests the thread manager's states: requests wait until restart, run only while started, are held
 * by pause and dropped by kill. It also checks that a capture manager carries attached managers
 * through its own start, update, pause and stop. Each request reports its steps into a blocking
 * queue that the test polls with time limits.
 */
package com.galtefen.noyau.multiThread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galtefen.noyau.capture.input.impl.KCaptureCamera;
import com.galtefen.noyau.capture.manager.KCaptureManager;
import com.galtefen.noyau.capture.manager.SimpleThreadExecutor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KThreadManagerTest {

	private final BlockingQueue<String> done = new LinkedBlockingQueue<>();

	/** A plain manager of SimpleThreadExecutors, as the activities' users build one. */
	public static KThreadManager<SimpleThreadExecutor> manager(int threads) {
		// An anonymous subclass whose executors are plain SimpleThreadExecutors, shared with the
		// activity tests.
		return new KThreadManager<SimpleThreadExecutor>(threads) {
			@Override
			public SimpleThreadExecutor initExecutor(long id) {
				return new SimpleThreadExecutor(id);
			}
		};
	}

	private KThreadRequest<SimpleThreadExecutor> request(final String name, final boolean start) {
		return new KThreadRequest<SimpleThreadExecutor>() {
			@Override
			public boolean onStart(SimpleThreadExecutor executor) {
				return start;
			}

			@Override
			public void onProcess(SimpleThreadExecutor executor) {
				// The executor must be marked busy while a request runs.
				assertTrue(!executor.isAvailable());
				done.add(name);
			}

			@Override
			public void onFinish(SimpleThreadExecutor executor) {
				done.add(name + " finished");
			}
		};
	}

	@Test
	public void requestsRunOnlyWhileStarted() throws Exception {
		KThreadManager<SimpleThreadExecutor> manager = manager(2);
		assertNotEquals(KThreadManager.KThreadManagerState.STARTED, manager.getState());
		manager.registerRequest(request("queued before start", true));
		// A 100 ms poll that returns nothing shows the request waits for restart.
		assertEquals(null, done.poll(100, TimeUnit.MILLISECONDS));

		manager.restart();
		assertEquals("queued before start", done.poll(2, TimeUnit.SECONDS));
		assertEquals("queued before start finished", done.poll(2, TimeUnit.SECONDS));
		// onStart returning false skips onProcess, so only the finished entry comes.
		manager.registerRequest(request("not started", false));
		assertEquals("not started finished", done.poll(2, TimeUnit.SECONDS));

		manager.pause();
		// Registered while paused, the request stays queued and runs once restart() is called.
		manager.registerRequest(request("held", true));
		assertEquals(null, done.poll(100, TimeUnit.MILLISECONDS));
		manager.restart();
		assertEquals("held", done.poll(2, TimeUnit.SECONDS));
	}

	@Test
	public void killDropsQueuedRequestsAndRestartRunsNewOnes() throws Exception {
		KThreadManager<SimpleThreadExecutor> manager = manager(1);
		manager.registerRequest(request("dropped", true));
		// kill() clears the queue and a killed manager drops new requests, so neither dropped
		// request ever runs, even after restart.
		manager.kill();
		manager.registerRequest(request("dropped too", true));
		for (SimpleThreadExecutor executor : manager.getExecutor())
			assertTrue(executor.isInterrupted());

		// restart() from KILLED revives the executors and builds new threads; the final kill()
		// joins them.
		manager.restart();
		manager.registerRequest(request("after restart", true));
		assertEquals("after restart", done.poll(2, TimeUnit.SECONDS));
		manager.kill();
	}

	@Test
	public void attachedManagersFollowTheCaptureManager() {
		System.loadLibrary("opencv_java");
		Context context = RuntimeEnvironment.getApplication();
		KThreadManager<SimpleThreadExecutor> attached = manager(1);
		KCaptureManager<KThreadManager<SimpleThreadExecutor>, KCaptureCamera> capture = new KCaptureManager<KThreadManager<SimpleThreadExecutor>, KCaptureCamera>() {
			@Override
			public KThreadManager<SimpleThreadExecutor> initManager() {
				return manager(1);
			}

			@Override
			public KCaptureCamera initInput() {
				return new KCaptureCamera();
			}

			@Override
			public void onCaptureToProcess(Mat frame) {
			}
		};
		// A null attachment must not break the later calls.
		capture.attachManager(attached);
		capture.attachManager(null);

		capture.start(context, false, false);
		assertEquals(KThreadManager.KThreadManagerState.STARTED, attached.getState());
		attached.pause();
		// update() restarts an attached manager that was paused on its own.
		capture.update(context, null, false, false);
		assertEquals(KThreadManager.KThreadManagerState.STARTED, attached.getState());
		capture.pause();
		assertEquals(KThreadManager.KThreadManagerState.PAUSED, attached.getState());
		// stop() kills both the attached manager and the capture's own one.
		capture.stop();
		assertEquals(KThreadManager.KThreadManagerState.KILLED, attached.getState());
		assertEquals(KThreadManager.KThreadManagerState.KILLED, capture.getManager().getState());
	}
}

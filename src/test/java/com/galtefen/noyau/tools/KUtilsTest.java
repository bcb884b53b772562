/*
 * Checks several KUtils helpers under Robolectric: MD5 of a stream, retried asset extraction,
 * manifest permissions, device model matching and network state.
 */
package com.galtefen.noyau.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class KUtilsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void fileToMD5GivesUpperCaseHexOrNullOnAFailingStream() {
		// The expected digest is the MD5 of "abc" in upper-case hex; a stream that throws gives
		// null instead of an exception.
		assertEquals("900150983CD24FB0D6963F7D28E17F72", KUtils.fileToMD5(new ByteArrayInputStream("abc".getBytes(StandardCharsets.US_ASCII))));
		assertNull(KUtils.fileToMD5(new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("broken");
			}
		}));
	}

	@Test
	public void aFailedExtractionIsDoneAgainOnTheNextCopy() {
		File model = new File(context.getFilesDir(), "galtefen/facedetection.xml");
		// A directory in place of the model file makes the first extraction fail. Once it is
		// removed, the next copy must extract again rather than treat the earlier attempt as done.
		assertTrue(model.mkdirs());
		KUtils.copyDataAssets(context, "galtefen");
		assertTrue(model.isDirectory() && model.delete());

		KUtils.copyDataAssets(context, "galtefen");
		assertTrue(model.isFile());
	}

	@Test
	public void hasPermissionReadsTheManifest() {
		assertTrue(KUtils.hasPermission(context, Manifest.permission.CAMERA));
		// The test manifest declares CAMERA but not INTERNET.
		assertFalse(KUtils.hasPermission(context, Manifest.permission.INTERNET));
	}

	@Test
	public void nexus4ModelsByProductOrModelInAnyCase() {
		assertFalse(KUtils.is_Nexus4Model());
		// The model matches in any case, and a matching product alone also counts.
		ShadowBuild.setModel("MAKO");
		assertTrue(KUtils.is_Nexus4Model());
		ShadowBuild.setModel("other");
		ShadowBuild.setProduct("Occam");
		assertTrue(KUtils.is_Nexus4Model());
	}

	@Test
	public void networkAvailableFollowsTheActiveNetwork() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		assertTrue(KUtils.isNetworkAvailable(context));
		// With no active network info, the check reports no network.
		shadowOf(manager).setActiveNetworkInfo(null);
		assertFalse(KUtils.isNetworkAvailable(context));
	}
}

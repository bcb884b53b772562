/*
 * Checks that WTFService.initFiles unzips the cascade to the path that WDataConfig gives for asset
 * 1. It also checks that a second call with an unchanged zip writes nothing.
 */
package com.galtefen.whatsthatface.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.galtefen.whatsthatface.wrapper.WDataConfig;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginSetupTest {

	@Test
	public void initFilesUnzipsTheCascadeWhereTheConfigLooksAndSkipsAnUnchangedZip() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The file of asset index 1, in the folder that WDataConfig builds from the files
		// directory and "galtefen".
		File cascade = new File(new WDataConfig(app.getFilesDir().toString(), "galtefen").getAssets().getFile(1));

		WTFService.initFiles(app);
		assertTrue(new String(Files.readAllBytes(cascade.toPath())).contains("<cascade"));

		assertTrue(cascade.delete());
		// The deleted file is not written again, so the second call must have skipped the
		// unchanged zip.
		WTFService.initFiles(app);
		assertFalse(cascade.exists());
	}
}

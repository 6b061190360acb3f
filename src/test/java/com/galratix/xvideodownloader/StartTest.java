/*
 * Starts the main activity in two states: with the data folder removed it must rebuild it, show
 * three tabs and send the setup request, and with external storage removed it must show the
 * mounted-card toast and finish.
 */
package com.galratix.xvideodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.TabHost;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.SiteStub;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstStartShowsThreeTabsCreatesTheFolderAndPings() {
		Phone.card();
		File dir = new File(utils.xDownloaderDir);
		// listFiles gives null when the folder is absent, and File.delete fails on a folder that
		// still holds files, so the files go first.
		for (File f : dir.listFiles() == null ? new File[0] : dir.listFiles()) {
			f.delete();
		}
		dir.delete();
		SiteStub.requests.clear();
		VideoDownloader app = Robolectric.buildActivity(VideoDownloader.class).setup().get();
		TabHost tabs = (TabHost) app.findViewById(R.id.tabhost);
		assertEquals(3, tabs.getTabWidget().getTabCount());
		assertTrue(dir.isDirectory());
		// The setup request runs in the background, so this polls the stub's log.
		Phone.until(() -> SiteStub.requests.contains("updates.example/setup.php?soft=XDownloader"));
	}

	@Test
	public void noCardShowsTheToastAndCloses() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		VideoDownloader app = Robolectric.buildActivity(VideoDownloader.class).setup().get();
		assertEquals(app.getString(R.string.sdMountedMsg), ShadowToast.getTextOfLatestToast());
		assertTrue(app.isFinishing());
	}
}

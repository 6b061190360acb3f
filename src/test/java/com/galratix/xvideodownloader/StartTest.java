package com.galratix.xvideodownloader;

import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Host.class, RealTabs.Spec.class})
public class StartTest {

	@Test
	public void startShowsThreeTabs() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		VideoDownloader app = Robolectric.buildActivity(VideoDownloader.class).setup().get();
		TabHost tabs = (TabHost) app.findViewById(R.id.tabhost);
		assertEquals(3, tabs.getTabWidget().getTabCount());
	}
}

/*
 * Exercises the main activity's options menu by building a RoboMenu, filling it through
 * onCreateOptionsMenu and passing its items to onOptionsItemSelected by id. Item ids used here are
 * 1 about, 3 cancel all, 4 folders, 5 exit and 6 settings. Opened screens are checked through the
 * next started intent, because Robolectric records startActivity rather than running the target.
 */
package com.galratix.xvideodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.SiteStub;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	private static RoboMenu menu(VideoDownloader app) {
		RoboMenu menu = new RoboMenu(app);
		app.onCreateOptionsMenu(menu);
		return menu;
	}

	/**
	 * Takes the next recorded intent off the queue, so each call checks a later startActivity than
	 * the one before.
	 */
	private static String started(VideoDownloader app) {
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}

	@After
	public void plainLink() {
		System.clearProperty("stub.delayMs");
	}

	@Test
	public void menuOpensAboutFoldersAndCancelsAllDownloads() throws Exception {
		VideoDownloader app = Phone.launch();
		RoboMenu menu = menu(app);
		assertEquals(app.getString(R.string.folders), menu.findItem(4).getTitle());
		assertEquals(app.getString(R.string.exit), menu.findItem(5).getTitle());
		assertTrue(app.onOptionsItemSelected(menu.findItem(1)));
		assertEquals(aboutcls.class.getName(), started(app));
		assertTrue(app.onOptionsItemSelected(menu.findItem(4)));
		assertEquals(folders.class.getName(), started(app));
		// Builds the folders screen once to check that it sets up without error.
		Robolectric.buildActivity(folders.class).setup();

		Phone.search(app, "bike", true, true);
		// Slows the link after the search so the queued transfers are still running when cancel
		// all is chosen.
		System.setProperty("stub.delayMs", "100");
		Phone.choose(app.getListView(), 0, 0);
		Phone.choose(app.getListView(), 1, 0);
		Phone.choose(app.getListView(), 2, 0);
		DownloadTask first = Phone.queued(app, 0);
		DownloadTask second = Phone.queued(app, 1);
		DownloadTask waiting = Phone.queued(app, 2);
		// Both running tasks must have received bytes, while the third is asserted still idle.
		Phone.until(() -> first.progressText.contains("% (") && second.progressText.contains("% ("));
		assertEquals(DownloadTask.STATE_IDLE, waiting.state);
		// Cancel all must stop the running pair and also mark the waiting task cancelled.
		app.onOptionsItemSelected(menu.findItem(3));
		Phone.until(() -> first.state == DownloadTask.STATE_CANCELLED
				&& second.state == DownloadTask.STATE_CANCELLED);
		// Requests are cleared, then 3 s of looper time pass: any /files/ request now would mean
		// the waiting task was started after all.
		SiteStub.requests.clear();
		Phone.idle(3000);
		assertEquals(DownloadTask.STATE_CANCELLED, waiting.state);
		assertEquals("Cancelled", waiting.progressText);
		assertFalse(Phone.asked("/files/"));

		System.clearProperty("stub.delayMs");
		// Item 1 on a cancelled row restarts it, and it completes to its full totalBytes.
		Phone.choose(Phone.downloads(app), 2, 1);
		Phone.until(() -> waiting.state == DownloadTask.STATE_COMPLETE);
		assertTrue(Phone.isVideo(waiting.filePath, waiting.totalBytes));
	}

	@Test
	public void exitAsksWhileADownloadWaitsThenCancelsAndCloses() {
		VideoDownloader idle = Phone.launch();
		// With nothing queued, exit finishes at once without asking.
		idle.onOptionsItemSelected(menu(idle).findItem(5));
		assertTrue(idle.isFinishing());

		VideoDownloader app = Phone.launch();
		Phone.search(app, "bike", true, false);
		Phone.choose(app.getListView(), 0, 0);
		app.onOptionsItemSelected(menu(app).findItem(5));
		// With a task waiting, exit asks first, and the negative button keeps the activity
		// running.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.currentDownloading), shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Phone.idle(100);
		assertFalse(app.isFinishing());

		app.onOptionsItemSelected(menu(app).findItem(5));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle(100);
		// Confirming finishes the activity and empties the downloads list.
		assertTrue(app.isFinishing());
		assertEquals(0, Phone.downloads(app).getAdapter().getCount());
	}

	@Test
	public void settingsSortReachesTheXvideosUrlAndCheckUpdateOffSkipsTheCheck() {
		VideoDownloader app = Phone.launch();
		// Item 6 opens Preferences; the screen is built from the recorded intent so its values can
		// be changed.
		app.onOptionsItemSelected(menu(app).findItem(6));
		Preferences prefs = Robolectric.buildActivity(Preferences.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		ListPreference sort = (ListPreference) prefs.findPreference("xvideosSort");
		// The defaults are uploaddate for xvideosSort and on for checkUpdate.
		assertEquals("uploaddate", sort.getValue());
		sort.setValue("rating");
		CheckBoxPreference check = (CheckBoxPreference) prefs.findPreference("checkUpdate");
		assertTrue(check.isChecked());
		check.setChecked(false);

		SiteStub.requests.clear();
		Phone.search(app, "bike", false, true);
		// The changed sort appears in the search URL as sort=rating on page 1.
		assertTrue(Phone.asked("www.xvideos.com/?k=bike&sort=rating&p=1"));
		// A new launch reads checkUpdate off and must not request needUpdate.php within a second
		// of looper time.
		Phone.launch();
		Phone.idle(1000);
		assertFalse(Phone.asked("needUpdate.php"));
	}
}

/*
 * Prints search results from the real activity for manual runs. It types the query into editFind
 * and presses findBtn; if a toast appeared at once it prints that and stops. Otherwise it waits
 * for the shared progress dialog to close, then renders each row with the adapter's own getView.
 * Each printed row gets its source name, looked up by sourceType.
 */
package com.galratix.xvideodownloader;

import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does only the phone's part. With the SD card mounted and the stand-in started it
 * launches VideoDownloader; given -Dquery=... it types the query into the Find tab, presses Find,
 * waits for the search and prints each row of the Results list. Its name keeps it out of a plain
 * test run: mvn -q test -Dtest=Launcher -Dquery="bike"
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	/**
	 * Indexed by sourceType, so the order must match what the app assigns, for example 1 for the
	 * xvideos pages and 2 for the Dailymotion ones used in ScreensTest.
	 */
	private static final String[] SOURCES = {"YouTube", "xvideos", "Dailymotion", "xhamster"};

	@Test
	public void launch() {
		Phone.card();
		VideoDownloader app = Robolectric.buildActivity(VideoDownloader.class).setup().get();
		String query = System.getProperty("query");
		// Without -Dquery the run only checks that the activity launches.
		if (query == null) return;
		((EditText) app.findViewById(R.id.editFind)).setText(query);
		app.findViewById(R.id.findBtn).performClick();
		// A toast right after the click is printed in place of any results.
		if (ShadowToast.getLatestToast() != null) {
			System.out.println(ShadowToast.getTextOfLatestToast());
			return;
		}
		Phone.until(() -> !VideoDownloader.progressDialog.isShowing());
		ListAdapter rows = app.getListAdapter();
		System.out.println(rows.getCount() + " results for \"" + query + "\"");
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getView(i, null, app.getListView());
			System.out.println(((TextView) row.findViewById(R.id.toptext)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.bottomtext)).getText() + " | "
					+ SOURCES[((DownloadTask) rows.getItem(i)).sourceType]);
		}
	}
}

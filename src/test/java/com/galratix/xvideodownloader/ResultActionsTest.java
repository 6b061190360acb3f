/*
 * Covers the action dialog of a search result and the details screen. Results are tapped through
 * Phone.choose, where item 0 queues, 1 plays and 2 opens details. Screens receive their video as a
 * serializable DownloadTask under EXTRA, and details() builds infosvideos directly with that
 * extra, so a test can feed it any search's result.
 */
package com.galratix.xvideodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResultActionsTest {
	/**
	 * The intent key the player and details screens read the video from; it must match the app's
	 * key exactly.
	 */
	private static final String EXTRA = "com.galratix.xvideodownloader.VideoUint";

	@Test
	public void downloadQueuesOnceAndPlayAndDetailsOpenTheirScreens() {
		VideoDownloader app = Phone.launch();
		Phone.search(app, "bike", true, false);
		Phone.choose(app.getListView(), 0, 0);
		assertEquals(1, Phone.downloads(app).getAdapter().getCount());
		// Queuing adds one task that is still idle right after the tap.
		assertEquals(DownloadTask.STATE_IDLE, Phone.queued(app, 0).state);
		// the same video found by a new search is not queued again
		Phone.search(app, "bike", true, false);
		Phone.choose(app.getListView(), 0, 0);
		assertEquals(1, Phone.downloads(app).getAdapter().getCount());

		// Row 1 is the second result; both the player and the details intents must carry that
		// video.
		Phone.choose(app.getListView(), 1, 1);
		Intent play = shadowOf(app).getNextStartedActivity();
		assertEquals(player.class.getName(), play.getComponent().getClassName());
		assertEquals("Bike packing checklist", ((DownloadTask) play.getSerializableExtra(EXTRA)).getTitle());
		Phone.choose(app.getListView(), 1, 2);
		Intent details = shadowOf(app).getNextStartedActivity();
		assertEquals(infosvideos.class.getName(), details.getComponent().getClassName());
		assertEquals("Bike packing checklist", ((DownloadTask) details.getSerializableExtra(EXTRA)).getTitle());
	}

	private static infosvideos details(DownloadTask video) {
		Intent intent = new Intent().putExtra(EXTRA, video);
		return Robolectric.buildActivity(infosvideos.class, intent).setup().get();
	}

	private static String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static void press(int button) {
		// Clicks a button on the latest dialog, then idles 100 ms so work its listener posted can
		// run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		Phone.idle(100);
	}

	@Test
	public void detailsShowsTheFieldsAndPreviewsOnlyYoutube() {
		Phone.card();
		// Runs VideoSearch directly, without the activity, so only the chosen source is searched.
		VideoSearch search = new VideoSearch();
		search.useYoutube = true;
		search.query = "bike repair";
		Phone.run(search, 1);
		infosvideos youtube = details(search.getVideos().get(0));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Bike repair for beginners", shadowOf(dialog).getTitle());
		assertEquals("Duration: 9:30", text(dialog, R.id.txtDuration));
		assertEquals("Views: 8800 views", text(dialog, R.id.txtViews));
		assertEquals("Description: Fixing a flat tyre step by step", text(dialog, R.id.txtDescription));
		assertEquals("Added: 1 week ago", text(dialog, R.id.txtDate));
		ImageView thumb = (ImageView) dialog.findViewById(R.id.previewThumbs);
		// The preview thumbnail loads asynchronously, so this waits until a bitmap is present.
		Phone.until(() -> Phone.shown(thumb));
		// For a useYoutube result the negative button starts the player and closes the details
		// screen.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(player.class.getName(), shadowOf(youtube).getNextStartedActivity().getComponent().getClassName());
		assertTrue(youtube.isFinishing());

		// The same search object is reused after reset(), switched from useYoutube to useXhamster.
		search.reset();
		search.useYoutube = false;
		search.useXhamster = true;
		search.query = "bike";
		Phone.run(search, 1);
		infosvideos other = details(search.getVideos().get(0));
		press(DialogInterface.BUTTON_NEGATIVE);
		// Other sources show MsgPreviewCompat instead and start no screen.
		assertEquals(other.getString(R.string.MsgPreviewCompat), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(other).getNextStartedActivity());

		infosvideos closing = details(search.getVideos().get(0));
		// The positive button only closes the details screen.
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(closing.isFinishing());
	}
}

/*
 * Drives the downloads queue end to end through the main activity against SiteStub, whose
 * behaviour each test bends with system properties: stub.delayMs slows the link, stub.dropAfter
 * cuts transfers short and stub.noRange makes it ignore Range. Tests search, tap result rows to
 * queue tasks, then tap rows of the downloads list to cancel, restart, play or remove them. They
 * poll task state with Phone.until while the main looper runs. The @After method clears the
 * properties so one test's slow or broken link never leaks into the next.
 */
package com.galratix.xvideodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import stubs.SiteStub;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

	@After
	public void plainLink() {
		System.clearProperty("stub.delayMs");
		System.clearProperty("stub.dropAfter");
		System.clearProperty("stub.noRange");
	}

	@Test
	public void thePollStartsWaitingDownloadsTwoAtMostAndEachCompletes() throws Exception {
		VideoDownloader app = Phone.launch();
		Phone.search(app, "bike", false, true);
		// Set only after the search has finished, so the slowed link affects the queued downloads
		// rather than the search.
		System.setProperty("stub.delayMs", "60");
		for (int i = 0; i < 3; i++) {
			// Item 0 of a result row's action dialog queues that video as a new task in the
			// downloads list.
			Phone.choose(app.getListView(), i, 0);
		}
		ListView list = Phone.downloads(app);
		List<DownloadTask> tasks = new ArrayList<DownloadTask>();
		for (int i = 0; i < 3; i++) {
			tasks.add(Phone.queued(app, i));
		}
		// A one-element array, because the lambda can only capture effectively final locals but
		// must record the peak count of running tasks.
		int[] most = {0};
		Phone.until(() -> {
			int running = 0;
			for (DownloadTask t : tasks) {
				running += t.state == DownloadTask.STATE_DOWNLOADING ? 1 : 0;
			}
			most[0] = Math.max(most[0], running);
			// Checked on every poll, so any moment with three tasks downloading at once fails the
			// test.
			assertTrue(running <= 2);
			return tasks.get(2).state == DownloadTask.STATE_COMPLETE
					&& tasks.get(0).state == DownloadTask.STATE_COMPLETE;
		});
		// Exactly 2 shows the cap was reached as well as respected: both slots were busy together
		// at some poll.
		assertEquals(2, most[0]);

		DownloadTask first = tasks.get(0);
		assertTrue(new File(first.filePath).getName().startsWith("Bike touring across the hills"));
		// 150000 is the size the first result must have; isVideo also compares every byte with
		// SiteStub's content.
		assertTrue(Phone.isVideo(first.filePath, 150000));
		// Lets the activity's poll run again, so the row text shows the completed state before it
		// is read.
		Phone.idle(2100);
		View row = list.getAdapter().getView(0, null, list);
		assertTrue(((TextView) row.findViewById(R.id.bottomtext)).getText().toString().endsWith("Video Complete"));
		// Scans every insert into the Media provider for one naming the downloaded file with a
		// duration of 760000; the |= keeps a match once found.
		boolean registered = false;
		for (ContentValues v : Phone.Media.inserted) {
			registered |= first.filePath.equals(v.getAsString(MediaStore.MediaColumns.DATA))
					&& v.getAsLong(MediaStore.Video.VideoColumns.DURATION) == 760000;
		}
		assertTrue(registered);
	}

	/** Searches "bike" on one site, queues the first result over a slow link and waits until its bytes are arriving. */
	private static DownloadTask downloadFirst(VideoDownloader app) {
		Phone.search(app, "bike", true, false);
		// 100 ms of delay keeps the transfer running long enough for the caller to cancel or save
		// it mid-way.
		System.setProperty("stub.delayMs", "100");
		Phone.choose(app.getListView(), 0, 0);
		DownloadTask task = Phone.queued(app, 0);
		// A progress text holding "% (" means bytes have arrived, so filePath already names a
		// partial file on disk.
		Phone.until(() -> task.progressText.contains("% ("));
		return task;
	}

	@Test
	public void downloadingCancelsThenRestartsThenPlaysShowsAndRemoves() {
		VideoDownloader app = Phone.launch();
		DownloadTask task = downloadFirst(app);
		ListView list = Phone.downloads(app);
		String partial = task.filePath;
		// Item 0 on a downloading row cancels it, and the partial file must be deleted with it.
		Phone.choose(list, 0, 0);
		Phone.until(() -> task.state == DownloadTask.STATE_CANCELLED);
		assertFalse(new File(partial).exists());

		// With the link fast again, item 1 on the cancelled row restarts the download and lets it
		// complete.
		System.clearProperty("stub.delayMs");
		Phone.choose(list, 0, 1);
		Phone.until(() -> task.state == DownloadTask.STATE_COMPLETE);
		// Item 2 on a completed row shows a toast ending with the file's path.
		Phone.choose(list, 0, 2);
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(task.filePath));

		// the static player plays the downloaded file
		Phone.choose(list, 0, 0);
		Intent play = shadowOf(app).getNextStartedActivity();
		assertEquals(playerstatic.class.getName(), play.getComponent().getClassName());
		// Builds the player from the recorded intent, because Robolectric only records
		// startActivity and does not launch the target.
		playerstatic player = Robolectric.buildActivity(playerstatic.class, play).setup().get();
		ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.surface_view));
		assertEquals(task.filePath, video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		// On a completed row item 1 removes the task, leaving the list empty.
		Phone.choose(list, 0, 1);
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void aShortTransferErrsThenResumesWithRangeToTheFullFile() throws Exception {
		VideoDownloader app = Phone.launch();
		Phone.search(app, "bike", true, false);
		// Every transfer is cut after 40000 bytes, so both queued downloads fail part-way.
		System.setProperty("stub.dropAfter", "40000");
		Phone.choose(app.getListView(), 0, 0);
		Phone.choose(app.getListView(), 1, 0);
		DownloadTask task = Phone.queued(app, 0);
		DownloadTask other = Phone.queued(app, 1);
		Phone.until(() -> task.state == DownloadTask.STATE_ERROR && other.state == DownloadTask.STATE_ERROR);
		// The file is shorter than the full 95000 bytes, so a partial file is left for the resume.
		assertTrue(new File(task.filePath).length() < 95000);

		System.clearProperty("stub.dropAfter");
		// Cleared so the Range check below sees only requests made by the retry.
		SiteStub.requests.clear();
		// Item 0 on an errored row starts it again; the retry must ask for a byte range, so only
		// the missing tail is fetched.
		Phone.choose(Phone.downloads(app), 0, 0);
		Phone.until(() -> task.state == DownloadTask.STATE_COMPLETE);
		assertTrue(Phone.asked("files/xh4001.mp4 bytes="));
		assertTrue(Phone.isVideo(task.filePath, 95000));

		// a server that ignores Range sends the whole file, which is written from byte 0
		System.setProperty("stub.noRange", "true");
		Phone.choose(Phone.downloads(app), 1, 0);
		Phone.until(() -> other.state == DownloadTask.STATE_COMPLETE);
		// 85000 is the second result's full size; an exact match shows the old partial bytes were
		// overwritten, not appended to.
		assertTrue(Phone.isVideo(other.filePath, 85000));
	}

	@Test
	public void removeWhileDownloadingCancelsAndDropsTheRow() {
		VideoDownloader app = Phone.launch();
		DownloadTask task = downloadFirst(app);
		// Item 1 on a downloading row removes it at once; the task reaches the cancelled state
		// afterwards, so that is awaited separately.
		Phone.choose(Phone.downloads(app), 0, 1);
		assertEquals(0, Phone.downloads(app).getAdapter().getCount());
		Phone.until(() -> task.state == DownloadTask.STATE_CANCELLED);
	}

	@Test
	public void aTaskSavedMidDownloadResumesInTheRestoredApp() throws Exception {
		VideoDownloader app = Phone.launch();
		// Set before downloadFirst, so the transfer later fails at 40000 bytes and leaves a
		// partial file to resume.
		System.setProperty("stub.dropAfter", "40000");
		DownloadTask task = downloadFirst(app);
		Bundle saved = new Bundle();
		app.onSaveInstanceState(saved);
		// Copies the file as it stood at save time, so it can be put back as it was when the
		// process ended.
		byte[] onDisk = Files.readAllBytes(new File(task.filePath).toPath());
		Parcel parcel = Parcel.obtain();
		// Parcelling now fixes the bundle's contents at the save point, as happens when state must
		// outlive the process.
		saved.writeToParcel(parcel, 0);

		// recreated in the same process: the static list keeps the running task, once
		VideoDownloader same = restore(saved);
		assertEquals(1, Phone.downloads(same).getAdapter().getCount());
		// assertSame: the recreated activity reuses the live task object rather than adding a
		// copy.
		assertSame(task, Phone.queued(same, 0));

		// the process dies: the disk keeps what had reached it, the bundle comes back parcelled,
		// and the static list is gone
		Phone.until(() -> task.state == DownloadTask.STATE_ERROR);
		// Rewinds the file to its saved contents, undoing anything written after the save.
		Files.write(new File(task.filePath).toPath(), onDisk);
		// The position must go back to 0 before reading, since writing left it at the end of the
		// parcel.
		parcel.setDataPosition(0);
		Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
		((ArrayAdapter<?>) Phone.downloads(app).getAdapter()).clear();
		// The adapter was just emptied to match a lost static list; both properties are cleared
		// because the restored copy resumes straight away and must finish.
		System.clearProperty("stub.delayMs");
		System.clearProperty("stub.dropAfter");
		VideoDownloader again = restore(restored);
		// The task comes back from the parcel as a new object; it must resume from the rewound
		// partial file up to the full 95000 bytes.
		DownloadTask copy = Phone.queued(again, 0);
		assertEquals(1, Phone.downloads(again).getAdapter().getCount());
		Phone.until(() -> copy.state == DownloadTask.STATE_COMPLETE);
		assertTrue(Phone.isVideo(copy.filePath, 95000));
	}

	@Test
	public void recreationStopsTheOldActivitysPoll() throws Exception {
		Phone.card();
		ActivityController<VideoDownloader> controller = Robolectric.buildActivity(VideoDownloader.class).setup();
		VideoDownloader old = controller.get();
		// recreate() destroys the first instance and builds a new one; the old instance's poll
		// must stop with it.
		controller.recreate();
		Phone.idle(100);
		// Real time passes after the looper idle, so an old poll that was still scheduled or
		// posted again would show in hasCallbacks.
		Thread.sleep(2500);
		assertFalse(old.pollHandler.hasCallbacks(old.pollRunnable));
	}

	private static VideoDownloader restore(Bundle saved) {
		// Runs the lifecycle in the order the system uses after recreation: create with the
		// bundle, start, restore instance state, then resume and show.
		return Robolectric.buildActivity(VideoDownloader.class).create(saved).start()
				.restoreInstanceState(saved).resume().visible().get();
	}

	@Test
	public void startDownloadIgnoresARunningTaskAndErrsOnAPageThatDoesNotResolve() {
		Phone.card();
		DownloadTask task = new DownloadTask();
		// A task already marked downloading must be left alone: its progress text stays at the 12%
		// set here after 300 ms of looper time.
		task.state = DownloadTask.STATE_DOWNLOADING;
		task.progressText = "12%";
		task.startDownload(utils.xDownloaderDir);
		Phone.idle(300);
		assertEquals("12%", task.progressText);

		DownloadTask gone = new DownloadTask();
		// sourceType 1 with a page that does not resolve, so the task must end in the error state
		// with the text "Error !".
		gone.sourceType = 1;
		gone.setPageUrl("http://www.xvideos.com/video9999/gone");
		gone.startDownload(utils.xDownloaderDir);
		Phone.until(() -> gone.state == DownloadTask.STATE_ERROR);
		assertEquals("Error !", gone.progressText);
	}
}

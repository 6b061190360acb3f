/*
 * Drives searching through Robolectric against the SiteStub server, which records every URL the
 * app asks for in SiteStub.requests and waits stub.delayMs before each answer. The app tests start
 * from Phone.launch and read the list adapter, the tab host and the static progressDialog. The
 * VideoSearch tests build a search object directly, pick sources and read the DownloadTask fields
 * it parsed. noDelay clears the delay after every test, so a slow stub never carries into the next
 * test.
 */
package com.galratix.xvideodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.SiteStub;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@After
	public void noDelay() {
		System.clearProperty("stub.delayMs");
	}

	/**
	 * Reads the text of the TextView with this id inside a list row; a view of another type throws
	 * ClassCastException.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void findNamesTheSourceThenListsBothSitesResults() {
		VideoDownloader app = Phone.launch();
		// A 300 ms wait per stub answer keeps the dialog open long enough for the next poll to
		// read its message before the search ends.
		System.setProperty("stub.delayMs", "300");
		Phone.find(app, "bike", true, true);
		String searching = "Searching for \"bike\" on " + app.getString(R.string.xvideos);
		Phone.until(() -> searching.equals(shadowOf(VideoDownloader.progressDialog).getMessage()));
		Phone.until(() -> !VideoDownloader.progressDialog.isShowing());

		ListAdapter rows = app.getListAdapter();
		// Five rows from both sites: row 0 comes from xvideos and row 4 from xhamster, each
		// showing its site icon.
		assertEquals(5, rows.getCount());
		assertEquals(1, ((TabHost) app.findViewById(R.id.tabhost)).getCurrentTab());
		View first = rows.getView(0, null, app.getListView());
		assertEquals("Bike touring across the hills", text(first, R.id.toptext));
		// The bottom line is the duration label, one space, then the time as the site gave it.
		assertEquals(app.getString(R.string.duration) + " 12:40", text(first, R.id.bottomtext));
		assertEquals(R.drawable.xvideos, shadowOf(((ImageView) first.findViewById(R.id.sourcesite))
				.getDrawable()).getCreatedFromResId());
		View last = rows.getView(4, null, app.getListView());
		assertEquals("Bike packing checklist", text(last, R.id.toptext));
		assertEquals(R.drawable.xhamster, shadowOf(((ImageView) last.findViewById(R.id.sourcesite))
				.getDrawable()).getCreatedFromResId());
		ImageView thumb = (ImageView) last.findViewById(R.id.icon);
		// Thumbnails arrive after the rows, so this polls instead of checking once.
		Phone.until(() -> Phone.shown(thumb));
	}

	@Test
	public void emptyQueryOrNoSiteToastsAndDoesNotSearch() {
		VideoDownloader app = Phone.launch();
		// Only requests made from here on count for the check below.
		SiteStub.requests.clear();
		Phone.find(app, "", true, true);
		assertEquals(app.getString(R.string.noQueryStr) + "\n" + app.getString(R.string.unableToFind),
				ShadowToast.getTextOfLatestToast());
		Phone.find(app, "bike", false, false);
		// With no site chosen the toast has an empty second line, since only the first reason is
		// set.
		assertEquals(app.getString(R.string.noSiteSelected) + "\n", ShadowToast.getTextOfLatestToast());
		// The pause gives a search that should not have started time to reach the stub; search.php
		// and ?k= are the xhamster and xvideos search requests in SiteStub.handle.
		Phone.idle(500);
		assertFalse(Phone.asked("search.php") || Phone.asked("?k="));
		assertEquals(0, app.getListAdapter().getCount());
	}

	@Test
	public void cancelInTheDialogAddsNoResults() {
		VideoDownloader app = Phone.launch();
		// A 500 ms wait keeps the search in flight when the dialog button is clicked.
		System.setProperty("stub.delayMs", "500");
		Phone.find(app, "bike", true, true);
		VideoDownloader.progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.until(() -> VideoDownloader.searcher.finished);
		// Extra idle time lets any late result reach the list before the count is checked.
		Phone.idle(300);
		assertEquals(0, app.getListAdapter().getCount());
	}

	@Test
	public void scrollingToTheEndAppendsTheNextPageUpToTheLimit() {
		VideoDownloader app = Phone.launch();
		Phone.search(app, "bike", false, true);
		// Three rows, one stub page of PAGE_SIZE results.
		assertEquals(3, app.getListAdapter().getCount());
		// a second scroll event while the page loads starts no other load
		app.onScroll(app.getListView(), 1, 2, 3);
		app.onScroll(app.getListView(), 1, 2, 3);
		assertEquals(2, VideoDownloader.pageNumber);
		Phone.until(() -> app.getListAdapter().getCount() == 4);
		assertEquals("Bike chain cleaning", ((DownloadTask) app.getListAdapter().getItem(3)).getTitle());

		// one site allows five pages: page 5 loads, page 6 does not
		VideoDownloader.pageNumber = 4;
		SiteStub.requests.clear();
		app.onScroll(app.getListView(), 2, 2, 4);
		Phone.until(() -> Phone.asked("&p=5"));
		Phone.until(() -> VideoDownloader.searcher.finished);
		// pageNumber is now 5, so this scroll must not ask for page 6.
		app.onScroll(app.getListView(), 2, 2, 4);
		Phone.idle(500);
		assertFalse(Phone.asked("&p=6"));
	}

	@Test
	public void youtubeAndDailymotionPagesFillTheFieldsThatDetailsShows() {
		Phone.card();
		VideoSearch search = new VideoSearch();
		search.useYoutube = true;
		search.query = "bike";
		// Runs page 1 of the chosen source directly, with no activity.
		Phone.run(search, 1);
		List<DownloadTask> found = search.getVideos();
		assertEquals(3, found.size());
		DownloadTask v = found.get(0);
		assertEquals("Mountain bike trail ride", v.getTitle());
		assertEquals("4:05", v.getDuration());
		// The relative /watch?v= link and the protocol-relative thumbnail src both come out as
		// full http URLs.
		assertEquals("http://www.youtube.com/watch?v=yt1001", v.getPageUrl());
		assertEquals("http://www.youtube.com/thumb/yt1001.png", v.getThumbnail());
		assertEquals("1520 views", v.getViews());
		assertEquals("A morning ride on a forest trail", v.getDescription());
		assertEquals("3 days ago", v.getDate());
		assertEquals(0, v.sourceType);

		// reset empties the list, so the Dailymotion results are not mixed with the YouTube ones.
		search.reset();
		assertTrue(search.getVideos().isEmpty());
		search.useYoutube = false;
		search.useDailymotion = true;
		Phone.run(search, 1);
		found = search.getVideos();
		// equal begin and end markers: each block ends where the next begins, none is skipped
		assertEquals(2, found.size());
		DownloadTask d = found.get(1);
		assertEquals("Bike race final lap", d.getTitle());
		assertEquals("5:01", d.getDuration());
		assertEquals("http://www.dailymotion.com/video/dm2003", d.getPageUrl());
		assertEquals("http://www.dailymotion.com/thumb/dm2003.png", d.getThumbnail());
		assertEquals("12000", d.getViews());
		assertEquals("The sprint to the line", d.getDescription());
		assertEquals("2026-09-30", d.getDate());
		assertEquals(2, d.sourceType);
	}

	@Test
	public void aPageWithNoResultsWritesItsErrorDump() throws Exception {
		Phone.card();
		// The dump is written into this folder, so it must exist first.
		new File(utils.xDownloaderDir).mkdirs();
		// VideoSearch.context is static, and with no activity in this test it is set here.
		VideoSearch.context = RuntimeEnvironment.getApplication();
		VideoSearch search = new VideoSearch();
		search.useXvideos = true;
		search.query = "zebra";
		Phone.run(search, 1);
		assertTrue(search.getVideos().isEmpty());
		String dump = new String(Files.readAllBytes(new File(utils.xDownloaderDir + "xvideos.err").toPath()));
		// The dump holds the request URL, a blank line (CRLF CRLF), then the page as received.
		assertTrue(dump.startsWith("http://www.xvideos.com/?k=zebra&sort=uploaddate&p=1\r\n\r\n<html>"));
	}

	@Test
	public void stoppedSkipsTheSourcesAfterTheRunningOne() {
		Phone.card();
		// A 500 ms wait keeps the YouTube request running while stopped is set.
		System.setProperty("stub.delayMs", "500");
		VideoSearch search = new VideoSearch();
		search.useYoutube = true;
		search.useDailymotion = true;
		search.query = "bike";
		SiteStub.requests.clear();
		search.startSearch(1);
		Phone.until(() -> search.currentSource == search.sourceYoutube);
		search.stopped = true;
		Phone.until(() -> search.finished);
		assertTrue(Phone.asked("www.youtube.com/results"));
		assertFalse(Phone.asked("www.dailymotion.com"));
		// The running source still finishes with its three results; only the later sources are
		// skipped.
		assertEquals(3, search.getVideos().size());
	}
}

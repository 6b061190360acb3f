/*
 * Checks the secondary screens: the streaming player, the about screen's log actions, the update
 * offer with its signature check, and ImageLoader's cache. The player is started from a recorded
 * intent or built with a DownloadTask extra. Its surface callbacks are fired by hand, because the
 * fake holder never creates a surface. Update tests set stub.newestVersion so the launch check
 * offers a download, and Phone.Archives.answer decides what the package parser reports for the
 * downloaded file. @After clears both, so later tests see no update and no parsed archive.
 */
package com.galratix.xvideodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.SiteStub;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@After
	public void reset() {
		System.clearProperty("stub.newestVersion");
		Phone.Archives.answer = null;
	}

	@Test
	public void streamingPlayerResolvesThePageAndPlaysTheResolvedUrl() {
		VideoDownloader app = Phone.launch();
		Phone.search(app, "bike", false, true);
		Phone.choose(app.getListView(), 0, 1);
		Intent intent = shadowOf(app).getNextStartedActivity();
		String file = "http://www.xvideos.com/files/xv3001.mp4";
		// ShadowMediaPlayer accepts only data sources registered beforehand; this one has a 1000
		// ms duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1000, 0));
		player screen = Robolectric.buildActivity(player.class, intent).setup().get();
		// A short idle, so the retrieving-link message shows before the surface exists.
		Phone.idle(10);
		assertEquals(screen.getString(R.string.retrieveLink), shadowOf(player.progressDialog).getMessage());
		// The media player is only checked for after the surface has been created.
		surface(screen);
		Phone.until(() -> screen.mediaPlayer != null && shadowOf(screen.mediaPlayer).getDataSource() != null);
		// The page resolved to the files URL, which is stored on the task and handed to the media
		// player.
		assertEquals(file, screen.videoUnit.resolvedUrl);
		assertEquals(DataSource.toDataSource(file), shadowOf(screen.mediaPlayer).getDataSource());
		// The same static dialog stays in use, its title switched to buffering.
		assertEquals(screen.getString(R.string.BufferingVideo), shadowOf(player.progressDialog).getTitle());
	}

	/**
	 * Fires surfaceCreated on every registered callback, since the fake holder never does so
	 * itself.
	 */
	private static void surface(player screen) {
		SurfaceView surface = (SurfaceView) screen.findViewById(R.id.surface);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
	}

	/**
	 * Builds a task with only a page URL and sourceType and opens the player on it, skipping the
	 * search.
	 */
	private static player play(String page, int sourceType) {
		DownloadTask video = new DownloadTask();
		video.setPageUrl(page);
		video.sourceType = sourceType;
		Intent intent = new Intent().putExtra("com.galratix.xvideodownloader.VideoUint", video);
		return Robolectric.buildActivity(player.class, intent).setup().get();
	}

	@Test
	public void playerClosesEarlyAndWithAMessageWhenItCannotPlay() {
		Phone.card();
		// closing before the media player exists
		player early = play("http://www.xvideos.com/video3002/sunset", 1);
		// Finishing before any surface or media player exists must still close the screen.
		early.finish();
		assertTrue(early.isFinishing());

		// a page that does not resolve, then a file that the media player refuses
		player unresolved = play("http://www.dailymotion.com/video/dm2001", 2);
		Phone.until(unresolved::isFinishing);
		assertEquals("Can't play this file!", ShadowToast.getTextOfLatestToast());
		String file = "http://www.xvideos.com/files/xv3002.mp4";
		// Registering an IOException makes the media player throw when given that URL.
		ShadowMediaPlayer.addException(DataSource.toDataSource(file), new IOException("unreadable"));
		player refused = play("http://www.xvideos.com/video3002/sunset", 1);
		surface(refused);
		Phone.until(refused::isFinishing);
		// Two toasts in all, one for each failed player, while the early close showed none.
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void aboutSendsTheLogWhenItExistsAndDeletesIt() throws Exception {
		Phone.card();
		new File(utils.xDownloaderDir).mkdirs();
		File log = new File(utils.xDownloaderDir + "youtube.log");
		// A small youtube.log in the download folder gives the send button a file to attach.
		new FileWriter(log).append("log").close();
		aboutcls about = Robolectric.buildActivity(aboutcls.class).setup().get();
		// The buttons are reached by position inside the content root's first child: 0 sends, 1
		// deletes.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		buttons.getChildAt(0).performClick();
		Intent chooser = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.parse("file://" + log.getPath()), mail.getParcelableExtra(Intent.EXTRA_STREAM));

		buttons.getChildAt(1).performClick();
		assertFalse(log.exists());
		assertEquals("Log file deleted", ShadowToast.getTextOfLatestToast());
		// After deletion the send intent is still built but carries no attachment.
		buttons.getChildAt(0).performClick();
		mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	private static VideoDownloader updateAndDownload() {
		// Makes SiteStub report a newer version; the app is then launched, and after its update
		// offer is found by title and accepted, the download's progress dialog is awaited. The
		// parent of apkPath is made first so the archive can be written there.
		System.setProperty("stub.newestVersion", "2.5");
		VideoDownloader app = Phone.launch();
		new File(utils.apkPath).getParentFile().mkdirs();
		Phone.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && app.getString(R.string.updateTitle)
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle(100);
		Phone.until(() -> !VideoDownloader.progressDialog.isShowing());
		return app;
	}

	@Test
	public void updateDownloadOfAnArchiveNotSignedAsInstalledIsDeleted() {
		VideoDownloader app = updateAndDownload();
		// The archive was fetched but then deleted, because the parser returned no package info,
		// and no installer was started.
		assertTrue(Phone.asked("updates.example/app/XDownloader.apk"));
		assertFalse(new File(utils.apkPath).exists());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void updateDownloadOfAnArchiveSignedAsInstalledOpensTheInstaller() {
		String name = RuntimeEnvironment.getApplication().getPackageName();
		// One Signature object is given to both the installed package and the parsed archive, so
		// the two compare equal.
		Signature signature = new Signature("0102");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(name).signatures = new Signature[] {signature};
		Phone.Archives.answer = new PackageInfo();
		Phone.Archives.answer.packageName = name;
		Phone.Archives.answer.signatures = new Signature[] {signature};
		VideoDownloader app = updateAndDownload();
		Intent install = shadowOf(app).getNextStartedActivity();
		// A matching archive is kept and opened with ACTION_VIEW and the package-archive type.
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(new File(utils.apkPath).exists());
	}

	@Test
	public void thumbnailsAreCachedByUrlAndTheNewestRequestPerViewWins() {
		Phone.card();
		ImageLoader loader = ImageLoader.getInstance();
		ImageView busy = new ImageView(RuntimeEnvironment.getApplication());
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		ImageView again = new ImageView(RuntimeEnvironment.getApplication());
		// ids that no search lists, so no other test's rows ask for them
		String first = "http://xhamster.com/thumb/xh4901.png";
		String older = "http://xhamster.com/thumb/xh4902.png";
		String newest = "http://xhamster.com/thumb/xh4903.png";
		SiteStub.requests.clear();
		String prefetched = "http://www.xvideos.com/thumb/xv3901.png";
		// busy holds the first request while the others follow; prefetched has no view, and view
		// gets two requests of which only newest should be fetched.
		loader.load(busy, first, true);
		loader.load(null, prefetched, true);
		loader.load(view, older, true);
		loader.load(view, newest, true);
		Phone.until(() -> Phone.shown(view) && Phone.shown(busy));
		// xh4902 was never requested: the newer request for the same view replaced it before it
		// ran.
		assertFalse(Phone.asked("xh4902"));
		SiteStub.requests.clear();
		// Loading newest again is served from the cache: it shows at once with the same Bitmap
		// object and makes no request.
		loader.load(again, newest, true);
		assertTrue(Phone.shown(again));
		assertSame(((BitmapDrawable) view.getDrawable()).getBitmap(), ((BitmapDrawable) again.getDrawable()).getBitmap());
		// a request with no view fills the cache only
		ImageView later = new ImageView(RuntimeEnvironment.getApplication());
		// The view-less request already filled the cache for this URL, so later shows at once
		// without a fetch.
		loader.load(later, prefetched, true);
		assertTrue(Phone.shown(later));
		assertFalse(Phone.asked("xh4903") || Phone.asked("xv3901"));
	}
}

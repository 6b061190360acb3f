/*
 * Shared helpers that every test uses to act as the phone. card() prepares the device: SiteStub
 * running, external storage mounted, the Media provider registered, the download folder's parent
 * made and the ImageLoader singleton reset. launch() builds on that with a running main activity
 * and an empty downloads list. Tests then drive the UI with find, search and choose, and wait with
 * until, which alternates main-looper time with real sleeps so background threads and main-thread
 * callbacks both advance. asked and isVideo check what SiteStub received and what reached disk.
 */
package com.galratix.xvideodownloader;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.SiteStub;

/** The phone's part for the tests: the card, the stand-in, the main looper, the archive parser. */
final class Phone {

	/** Mounts the card (its root exists), starts the stand-in and gives a new image loader. */
	static void card() {
		try {
			// Called by every test; an IOException becomes an AssertionError so the test fails at
			// once.
			SiteStub.start();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// inserted is static, so it is emptied here or inserts from earlier tests would count
		// toward later checks.
		Media.inserted.clear();
		// Registered under the "media" authority, so the app's MediaStore inserts reach this
		// provider.
		ShadowContentResolver.registerProviderInternal("media", new Media());
		// Only the parent is made here; launch() makes the download folder itself, so a test using
		// card() alone must create it when it needs it.
		new File(utils.xDownloaderDir).getParentFile().mkdirs();
		// The main looper drops the last test's messages, so an image download that it left running
		// would never finish and keep the shared loader busy: each test starts with its own.
		try {
			Field loader = ImageLoader.class.getDeclaredField("instance");
			loader.setAccessible(true);
			loader.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static VideoDownloader launch() {
		card();
		new File(utils.xDownloaderDir).mkdirs();
		VideoDownloader app = Robolectric.buildActivity(VideoDownloader.class).setup().get();
		((ArrayAdapter<?>) downloads(app).getAdapter()).clear();
		return app;
	}

	static ListView downloads(VideoDownloader app) {
		return (ListView) app.findViewById(R.id.downloadsList);
	}

	/** Runs a search of the given page on its own, as a caller of VideoSearch does, to the end. */
	static void run(VideoSearch search, int page) {
		search.startSearch(page);
		// Returns only once the search sets finished, or fails after 20 s.
		until(() -> search.finished);
	}

	/** Taps a row of the list, then an item of the action dialog that it opens. */
	static void choose(ListView list, int row, int item) {
		// No row view is passed; the row index serves as both position and id.
		list.performItemClick(null, row, row);
		// Takes the latest AlertDialog, so this must follow the tap directly, before any other
		// dialog opens.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	static DownloadTask queued(VideoDownloader app, int row) {
		// Returns the live task object from the adapter, so tests can poll its state fields as
		// they change.
		return (DownloadTask) downloads(app).getAdapter().getItem(row);
	}

	static boolean asked(String what) {
		// Holds the list's lock while iterating, so a request recorded at the same moment cannot
		// break the loop; a substring match such as "needUpdate.php" finds any request containing
		// it.
		synchronized (SiteStub.requests) {
			for (String r : SiteStub.requests) {
				if (r.contains(what)) return true;
			}
		}
		return false;
	}

	/** Whether the view shows an image: while one loads, it holds a drawable with no bitmap. */
	static boolean shown(ImageView view) {
		return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
	}

	/** Whether the file holds exactly the stand-in's video bytes. */
	static boolean isVideo(String path, int size) throws IOException {
		byte[] b = Files.readAllBytes(new File(path).toPath());
		// Bytes are compared before the length: a truncated file passes the loop but fails the
		// size check, and an empty file passes only when size is 0.
		for (int i = 0; i < b.length; i++) {
			if (b[i] != SiteStub.videoByte(i)) return false;
		}
		return b.length == size;
	}

	/** Runs the main looper while the app's threads work, until the condition holds. */
	static void until(BooleanSupplier condition) {
		// The 20 s limit is wall-clock time, so a condition that never holds fails with "timed
		// out" instead of hanging.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idle(50);
		}
	}

	static void idle(long ms) {
		// idleFor advances the paused main looper's clock and runs the messages that fall due; the
		// real sleep of half the span lets worker threads progress too, so ms = 100 gives 100 ms
		// of looper time and 50 ms of wall time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		try {
			Thread.sleep(ms / 2);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Types the query, sets the two site boxes and presses Find. */
	static void find(VideoDownloader app, String query, boolean xhamster, boolean xvideos) {
		((EditText) app.findViewById(R.id.editFind)).setText(query);
		((CheckBox) app.findViewById(R.id.chkXhamster)).setChecked(xhamster);
		((CheckBox) app.findViewById(R.id.chkXvideos)).setChecked(xvideos);
		app.findViewById(R.id.findBtn).performClick();
	}

	/** Searches and waits for the progress dialog to close. */
	static void search(VideoDownloader app, String query, boolean xhamster, boolean xvideos) {
		find(app, query, xhamster, xvideos);
		// progressDialog is a static field of VideoDownloader, read after the click has started
		// the search; the wait ends once it is dismissed.
		until(() -> !VideoDownloader.progressDialog.isShowing());
	}

	/**
	 * The phone's media store as an app that targets SDK 22 sees it: it takes the file path
	 * (_data) that Robolectric's own fake refuses to newer apps.
	 */
	static final class Media extends ContentProvider {
		/**
		 * Static, so tests read the inserts without holding the provider; card() clears it.
		 */
		static final List<ContentValues> inserted = new ArrayList<ContentValues>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			inserted.add(values);
			// Ids grow 1, 2, 3 with each insert, giving each row its own uri.
			return ContentUris.withAppendedId(uri, inserted.size());
		}

		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			// Only insert records anything; the other calls return null or 0.
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/** The package parser's answer for an archive, when a test sets one. */
	@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
	public static class Archives extends ShadowApplicationPackageManager {
		/**
		 * Static and shared by all tests; left null, the parser reports no package info for any
		 * archive.
		 */
		static PackageInfo answer;

		@Implementation
		@Override
		protected PackageInfo getPackageArchiveInfo(String path, int flags) {
			return answer;
		}
	}
}

package com.galratix.xvideodownloader;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.SiteStub;

/** The phone's part for the tests: the card, the stand-in, the main looper, the archive parser. */
final class Phone {

	/** Mounts the card (its root exists) and starts the stand-in. */
	static void card() {
		try {
			SiteStub.start();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(utils.xDownloaderDir).getParentFile().mkdirs();
	}

	static VideoDownloader launch() {
		card();
		new File(utils.xDownloaderDir).mkdirs();
		VideoDownloader app = Robolectric.buildActivity(VideoDownloader.class).setup().get();
		return app;
	}

	static ListView downloads(VideoDownloader app) {
		return (ListView) app.findViewById(R.id.downloadsList);
	}

	/** Runs the main looper while the app's threads work, until the condition holds. */
	static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idle(50);
		}
	}

	static void idle(long ms) {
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
		until(() -> !VideoDownloader.progressDialog.isShowing());
	}

	/** The package parser's answer for an archive, when a test sets one. */
	@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
	public static class Archives extends ShadowApplicationPackageManager {
		static PackageInfo answer;

		@Implementation
		@Override
		protected PackageInfo getPackageArchiveInfo(String path, int flags) {
			return answer;
		}
	}
}

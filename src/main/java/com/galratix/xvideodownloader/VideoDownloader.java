/*
 * Runs a three-tab screen: a query form, a results list filled from a shared static searcher, and
 * a download queue. The find button resets the searcher and starts it, and updateHandler polls it
 * every 100 ms to update the progress text until its finished flag is set. It then copies the new
 * videos into the results adapter and switches to the results tab; scrolling to the end requests
 * further pages the same way. Picking a result queues it in the static downloads list, which a
 * background thread refreshes every two seconds through pollRunnable, starting waiting tasks while
 * fewer than two download. finish() keeps the activity open while tasks are active, and an
 * optional update check installs a new package only when its signatures match the installed app.
 */
package com.galratix.xvideodownloader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class VideoDownloader extends ListActivity implements OnScrollListener {

	private final boolean initialized = true;
	String appName = "XHamster Downloader";
	String appVersion = "V2.4";

	/**
	 * Static reference to the most recently created activity, set in onCreate; UpdateCheckTask
	 * builds its update dialog on it.
	 */
	static Context appContext;
	/**
	 * Query text of the last search started from the find button; scroll paging and the progress
	 * messages reuse it.
	 */
	static String searchQuery;
	/**
	 * Shared by three dialog ids, so this field holds whichever progress dialog onCreateDialog
	 * built last; updateHandler and both async tasks write into it.
	 */
	static ProgressDialog progressDialog;

	/**
	 * Replaced by searcher.getVideos() each time a search finishes; after the first new search it
	 * is no longer the list that backs resultsAdapter.
	 */
	ArrayList<DownloadTask> results = null;
	private DownloadListAdapter downloadsAdapter;
	/**
	 * Static, so it outlives a recreated activity in the same process; it backs downloadsAdapter,
	 * so adapter add, remove and clear change this list too.
	 */
	private static ArrayList<DownloadTask> downloads = null;

	/**
	 * Set while pollRunnable runs and cleared in its finally block; a run that finds it set
	 * returns at once.
	 */
	private boolean refreshing = false;
	/**
	 * Volatile because the polling thread reads it while onDestroy writes it on the UI thread; it
	 * ends that thread's loop.
	 */
	private volatile boolean destroyed = false;
	private boolean pending = false;
	private int progressCounter = 0;
	/**
	 * Counts every result added to the adapter over the activity's life; a new search does not
	 * reset it.
	 */
	int totalVideos = 0;
	static boolean searchRunning = false;

	/**
	 * Page of the current search, reset to 1 by the find button and raised by onScroll up to a
	 * limit that depends on the enabled sources.
	 */
	static int pageNumber = 1;
	/**
	 * Created once per process when null; the handlers, the scroll thread and the dialogs all
	 * share it.
	 */
	static VideoSearch searcher;

	/**
	 * When true, finish() skips counting active tasks and closes.
	 */
	boolean exitRequested = false;
	/**
	 * Written by checkForUpdate on the worker thread and read by onPostExecute on the UI thread.
	 */
	private boolean updateAvailable = false;

	CheckBox xhamsterCheck;
	CheckBox xvideosCheck;
	Handler updateHandler;

	TabHost tabHost;
	ResultsListAdapter resultsAdapter;

	/**
	 * Dialog ids for showDialog and onCreateDialog; SEARCH_START is also the message code that
	 * starts updateHandler's loop, whose code the handler does not check.
	 */
	static final int SEARCH_START = 0;
	static final int DOWNLOAD_SHOW_PROGRESS_BAR = 4;
	static final int DOWNLOAD_FINISHED = 5;
	static final int EXIT_DIALOG = 6;
	static final int DOWNLOAD_APK = 7;
	static final int UPDATE_CHECK = 8;

	/**
	 * showDialog calls this only the first time an id is shown in this activity and reuses the
	 * cached dialog afterwards, so progressDialog is reassigned only when a dialog is first built.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		AlertDialog.Builder alertBuilder;
		Dialog dialog = null;

		LayoutInflater factory;

		switch (id) {
		case DOWNLOAD_SHOW_PROGRESS_BAR:

			progressDialog = new ProgressDialog(this);
			progressDialog
					.setIcon(R.drawable.info);
			progressDialog.setTitle(getString(R.string.searchingTitle));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage("");
			progressDialog.setButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only raises the stop flag; when the searcher later reports finished,
							// updateHandler closes this dialog but skips copying results and
							// switching tabs.
							searcher.stopped = true;
						}
					});
			dialog = progressDialog;
			break;

		case DOWNLOAD_FINISHED:

			// Shown by finish() while tasks wait or download: the positive button cancels every
			// task in the static list and exits, the negative one keeps the activity open.
			alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setIcon(R.drawable.info);
			alertBuilder.setTitle(getString(R.string.close));
			alertBuilder.setMessage(getString(R.string.currentDownloading));
			alertBuilder.setPositiveButton(getString(R.string.cancelDownloads),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							for (int i = 0; i < downloads.size(); i++) {
								downloads.get(i).cancel();
							}
							exitRequested = true;
							// closeActivity goes back through finish(), which closes without
							// counting the tasks again once exitRequested is set.
							closeActivity();
						}
					});
			alertBuilder.setNegativeButton(getString(R.string.back),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							exitRequested = false;
						}
					});

			dialog = alertBuilder.create();
			break;

		case EXIT_DIALOG:

			factory = LayoutInflater.from(this);

			// no break: continues into the APK download dialog

		case DOWNLOAD_APK:

			// Horizontal bar from 0 to 100 filled by ApkDownloadTask.onProgressUpdate; it cannot
			// be cancelled, so it stays until onPostExecute dismisses it.
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.download_apk_message));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			progressDialog.show();

			dialog = progressDialog;
			break;

		case UPDATE_CHECK:

			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.checkUpdate));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();

			dialog = progressDialog;

			break;
		}

		return dialog;
	}

	public final void closeActivity() {
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Item ids must match the cases in onOptionsItemSelected: 3 cancels all, 6 settings, 1
		// about, 4 folders, 5 exit. All orders are 0, so items appear in insertion order.
		menu.add(0, 3, 0, getString(R.string.cancelDownloads)).setIcon(
				R.drawable.cancel32);
		menu.add(0, 6, 0, getString(R.string.settings)).setIcon(
				R.drawable.settings);
		menu.add(0, 1, 0, getString(R.string.about)).setIcon(R.drawable.info);
		menu.add(0, 4, 0, getString(R.string.folders)).setIcon(
				R.drawable.download);
		menu.add(0, 5, 0, getString(R.string.exit)).setIcon(R.drawable.cancel32);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true only for the five known ids; any other id returns false so the platform may
		// handle it.
		boolean itemFound = false;

		switch (item.getItemId()) {

		case 6:
			// settings
			startActivity(new Intent(this, Preferences.class));
			itemFound = true;
			break;
		case 1:
			// about
			startActivity(new Intent(this, aboutcls.class));
			itemFound = true;
			break;

		case 4:
			// folders
			startActivity(new Intent(this, folders.class));
			itemFound = true;
			break;

		case 5:
			// exit
			finish();
			itemFound = true;
			break;

		case 3:
			// cancel downloads
			for (int i = 0; i < downloads.size(); i++) {
				downloads.get(i).cancel();
			}
			itemFound = true;

			break;

		}

		return itemFound;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appContext = this;

		// Check Card state
		boolean sdReady = false;
		// Mounted and read-only-mounted count as ready, and so does any state not listed here; the
		// five listed failure states show a toast and finish.
		String cardState = Environment.getExternalStorageState();
		if (cardState.equals(Environment.MEDIA_MOUNTED)
				|| cardState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			sdReady = true;
		} else if (cardState.equals(Environment.MEDIA_NOFS)) {
			sdReady = false;
		} else if (cardState.equals(Environment.MEDIA_REMOVED)) {
			sdReady = false;
		} else if (cardState.equals(Environment.MEDIA_SHARED)) {
			sdReady = false;
		} else if (cardState.equals(Environment.MEDIA_UNMOUNTABLE)) {
			sdReady = false;
		} else if (cardState.equals(Environment.MEDIA_UNMOUNTED)) {
			sdReady = false;
		} else {
			sdReady = true;
		}

		if (sdReady) {

			try {

				// Runs only when the download directory is missing: it is created, and a
				// background thread sends one GET to the setup endpoint and ignores the reply.
				// Later launches find the directory and skip both. mkdir creates only the last
				// path segment.
				if (!new File(utils.xDownloaderDir).exists()) {
					new File(utils.xDownloaderDir).mkdir();
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								DefaultHttpClient httpClient = new DefaultHttpClient();
								HttpGet httpGet = new HttpGet(
										"http://updates.example/setup.php?soft=XDownloader");
								httpClient.execute(httpGet);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

					thread.start();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {

			Toast.makeText(this, getString(R.string.sdMountedMsg),
					Toast.LENGTH_LONG).show();
			// downloadsAdapter is still null here, so finish() closes without the active-download
			// check, and the rest of onCreate still runs.
			finish();
		}

		// Runs on the UI thread. Each message either ends the search, when searcher.finished is
		// set, or updates the message and posts itself again after 100 ms, so one message starts a
		// loop that lasts until the searcher finishes.
		updateHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				if (searcher.finished) {
					progressDialog.setMessage(getString(R.string.finished));
					progressDialog.dismiss();

					setProgressBarIndeterminateVisibility(false);

					if (!searcher.stopped) {

						try {
							results = searcher.getVideos();
							setProgressBarIndeterminateVisibility(false);

							// Copies only the entries at or past the adapter's current count, so a
							// list that keeps earlier pages first adds just the new ones: with 20
							// rows shown and 35 returned, entries 20 to 34 are added.
							for (int i = resultsAdapter.getCount(); i < results
									.size(); i++) {
								totalVideos++;
								System.out.println("NB VIDEOS TOTAL === "
										+ totalVideos);
								resultsAdapter.add(results.get(i));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Tab index 1 is the results tab added below; it is chosen even when no
						// new rows arrived.
						tabHost.setCurrentTab(1);

					}

				} else {

					// currentSource numbers the sources 1 to 4, unlike sourceType's 0 to 3 in
					// ResultsListAdapter; any other value leaves the previous message in place.
					switch (searcher.currentSource) {

					case 1:
						progressDialog
								.setMessage(getString(R.string.searchingQuote)
										+ searchQuery
										+ getString(R.string.searchingQuoteEnd)
										+ getString(R.string.on)
										+ " "
										+ getString(R.string.youtube));
						break;
					case 3:
						progressDialog
								.setMessage(getString(R.string.searchingQuote)
										+ searchQuery
										+ getString(R.string.searchingQuoteEnd)
										+ getString(R.string.on)
										+ " "
										+ getString(R.string.dailymotion));
						break;
					case 2:
						progressDialog
								.setMessage(getString(R.string.searchingQuote)
										+ searchQuery
										+ getString(R.string.searchingQuoteEnd)
										+ getString(R.string.on)
										+ " "
										+ getString(R.string.xvideos));
						break;
					case 4:
						progressDialog
								.setMessage(getString(R.string.searchingQuote)
										+ searchQuery
										+ getString(R.string.searchingQuoteEnd)
										+ getString(R.string.on)
										+ " "
										+ getString(R.string.xhamster));
						break;
					}
					// Re-posting keeps the poll going; the loop stops only through the finished
					// branch above.
					updateHandler.sendEmptyMessageDelayed(0, 100);
				}
			}
		};
		setContentView(R.layout.tabhost_container);
		setProgressBarIndeterminateVisibility(false);

		tabHost = (TabHost) findViewById(R.id.tabhost);
		tabHost.setup();

		// Tab order sets the indexes: 0 find, 1 results, 2 downloads. From Honeycomb on, the label
		// is empty and only the icon shows.
		TabSpec tab1 = tabHost.newTabSpec("Find Video");
		tab1.setContent(R.id.tab1content);
		tab1.setIndicator(
				Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? getString(R.string.findVideos)
						: "", getResources().getDrawable(R.drawable.find32));
		tabHost.addTab(tab1);

		TabSpec tab2 = tabHost.newTabSpec("Results");
		tab2.setContent(R.id.tab2content);
		tab2.setIndicator(
				Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? getString(R.string.results) : "",
				getResources().getDrawable(R.drawable.video32));
		tabHost.addTab(tab2);

		TabSpec tab3 = tabHost.newTabSpec("Downloads");
		tab3.setContent(R.id.tab3content);
		tab3.setIndicator(
				Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? getString(R.string.downloads)
						: "", getResources().getDrawable(R.drawable.download));
		tabHost.addTab(tab3);

		// This list becomes the backing list of resultsAdapter.
		results = new ArrayList<DownloadTask>();

		// A recreated activity reuses the static list, so tasks from the previous instance appear
		// in the new adapter and keep running.
		if (downloads == null) {
			downloads = new ArrayList<DownloadTask>();
		}

		if (searcher == null) {
			searcher = new VideoSearch();

		}

		xhamsterCheck = (CheckBox) findViewById(R.id.chkXhamster);
		xvideosCheck = (CheckBox) findViewById(R.id.chkXvideos);

		// A search runs only if at least one site box is checked, so one starts checked.
		xhamsterCheck.setChecked(true);

		resultsAdapter = new ResultsListAdapter(this, results);
		setListAdapter(resultsAdapter);

		// listener for list scrolling
		getListView().setOnScrollListener(this);

		// Create the downloads list
		final ListView list = (ListView) findViewById(R.id.downloadsList);
		downloadsAdapter = new DownloadListAdapter(this, downloads);
		list.setAdapter(downloadsAdapter);
		// Actions depend on the tapped task's state. The which index follows the order of the
		// matching string array in resources, so changes to those arrays must keep the cases below
		// in step.
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int pos,
					long id) {

				final DownloadTask download = (DownloadTask) (parent
						.getAdapter().getItem(pos));

				// state 4: canceled
				if (download.state == DownloadTask.STATE_CANCELLED) {

					AlertDialog actionDialog = new AlertDialog.Builder(
							VideoDownloader.this)
							.setTitle(getString(R.string.chooseAction))
							.setItems(R.array.actionListCancelled,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											switch (which) {
											case 0:
												// Remove download
												download.cancel();
												// Removal from the adapter also drops the task from
												// the static downloads list.
												downloadsAdapter
														.remove(download);
												break;

											case 1:
												// restart download
												download.cancel();
												// Cancels first, then starts again from the
												// beginning in the download directory.
												download.startDownload(utils.xDownloaderDir);
												break;
											}
										}
									}).create();

					actionDialog.show();

				// state 1: downloading
				} else if (download.state == DownloadTask.STATE_DOWNLOADING) {

					AlertDialog actionDialog = new AlertDialog.Builder(
							VideoDownloader.this)
							.setTitle(getString(R.string.chooseAction))
							.setItems(R.array.actionListDownloading,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											switch (which) {
											// Cancel download
											case 0:
												// Only stops the task; it stays in the list with the
												// cancelled-state actions.
												download.cancel();
												break;

											case 1:
												// Remove from list
												download.cancel();
												downloadsAdapter
														.remove(download);
												break;
											}
										}
									}).create();

					actionDialog.show();

				// state 2: complete
				} else if (download.state == DownloadTask.STATE_COMPLETE) {
					AlertDialog actionDialog = new AlertDialog.Builder(
							VideoDownloader.this)
							.setTitle(getString(R.string.chooseAction))
							.setItems(R.array.actionListDownloaded,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											switch (which) {
											case 0:
												// Play video
												Intent intent = new Intent(
														VideoDownloader.this,
														playerstatic.class);

												// The task itself goes as the extra, together with
												// an empty urltoview.
												intent.putExtra(
														"com.galratix.xvideodownloader.VideoUint",
														download);

												intent.putExtra("urltoview", "");

												startActivity(intent);
												break;
											case 1:
												// remove
												downloadsAdapter
														.remove(download);
												break;

											case 2:
												// showdownloaded
												Toast.makeText(
														VideoDownloader.this,
														getString(R.string.fileDownloaded)
																+ " \n"
																+ download.filePath,
														Toast.LENGTH_LONG)
														.show();
												break;
											}
										}
									}).create();

					actionDialog.show();

				// state 3: error
				} else if (download.state == DownloadTask.STATE_ERROR) {
					AlertDialog actionDialog = new AlertDialog.Builder(
							VideoDownloader.this)
							.setTitle(getString(R.string.chooseAction))
							.setItems(R.array.actionListError,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											switch (which) {
											case 0:
												// resume download

												if (download.failed) {
													// A failed task goes to one of two static hooks that
													// receive no task argument, chosen by its name; a
													// task that has not failed resumes itself.
													if ("MP3".equals(download.name)) {
														DownloadTask.downloadHook();
													} else {
														DownloadTask.resumeHook();
													}
												} else {
													download.resume();
												}

												break;

											case 1:
												// remove download
												downloadsAdapter
														.remove(download);
												break;
											case 2:
												// restart download
												download.startDownload(utils.xDownloaderDir);
												break;
											}
										}
									}).create();

					actionDialog.show();

				}
			}
		});

		// Poll the download queue every two seconds, until this activity is destroyed
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!destroyed) {
					try {

						pollHandler.post(pollRunnable);
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		t.start();

		Button findButton = (Button) findViewById(R.id.findBtn);
		findButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				searchRunning = false;

				// Clears the image loader's queue and cache, both lists and the page number before
				// reading the new query.
				VideoSearch.context = VideoDownloader.this;
				searcher.reset();

				ImageLoader.getInstance().clearQueue();
				ImageLoader.getInstance().clearCache();

				results.clear();
				resultsAdapter.clear();
				pageNumber = 1;
				// From here on, results and the adapter's backing list are separate objects; the
				// adapter is filled only through add.
				results = new ArrayList<DownloadTask>();
				getListView().destroyDrawingCache();
				getListView().setDrawingCacheEnabled(false);

				searchQuery = ((EditText) findViewById(R.id.editFind)).getText()
						.toString();

				boolean start = true;

				// An empty query and an empty site selection each show a toast and block the
				// start; both toasts can appear.
				if (searchQuery.length() == 0) {
					Toast.makeText(
							VideoDownloader.this,
							(getString(R.string.noQueryStr) + "\n" + getString(R.string.unableToFind)),
							Toast.LENGTH_LONG).show();
					start = false;
				}

				if (!xhamsterCheck.isChecked() & !xvideosCheck.isChecked()) {
					Toast.makeText(
							VideoDownloader.this,
							(getString(R.string.noSiteSelected) + "\n"),
							Toast.LENGTH_LONG).show();
					start = false;
				}

				if (start) {

					// The first show builds the spinner dialog and stores it in progressDialog for
					// updateHandler.
					showDialog(DOWNLOAD_SHOW_PROGRESS_BAR);
					progressDialog.setProgress(0);

					// Handled only after this click handler returns, by which time finished has
					// been cleared below, so the loop does not end on its first message.
					updateHandler.sendEmptyMessage(SEARCH_START);

					results.clear();
					resultsAdapter.clear();

					searcher.stopped = true;
					searcher.reset();

					searcher.finished = false;
					// Query and source flags are set before startSearch(1), which asks for the
					// first page.
					searcher.query = searchQuery;

					searcher.useXvideos = xvideosCheck.isChecked();
					searcher.useXhamster = xhamsterCheck.isChecked();

					searcher.startSearch(1);

				}
			}

		});

		// auto check for updates if the preference checkUpdate is enabled
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				"checkUpdate", true)) {
			new UpdateCheckTask().execute(new String[0]);
		}
	}

	// checks the server for a newer version of the app
	final class UpdateCheckTask extends AsyncTask {

		// can use UI thread here
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		// automatically done on worker thread (separate from UI thread)
		@Override
		protected Object doInBackground(final Object... args) {
			return checkForUpdate();
		}

		// can use UI thread here
		@Override
		protected void onProgressUpdate(final Object... values) {
			String[] progress = (String[]) values;
			progressDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(final Object result) {

			// show a dialog if an update is available.
			if (updateAvailable) {

				// Built on the static appContext, the activity set in onCreate.
				new AlertDialog.Builder(appContext)
						.setIcon(R.drawable.download)
						.setTitle(getString(R.string.updateTitle))
						.setMessage(R.string.updateMessage)
						.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

										new ApkDownloadTask()
												.execute(new String[] { "http://updates.example/app/XDownloader.apk" });

									}
								})
						.setNegativeButton("No",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).create().show();

			}
		}

		/**
		 * Works only with a network: it sends the installed versionName as a query parameter and
		 * joins the body's lines without separators. An update is flagged only on status 200 with
		 * a body of exactly 1, since any other status leaves the text empty; exceptions are logged
		 * and leave the flag false. Returns null in every case.
		 */
		private String checkForUpdate() {
			try {

				// Check for network availability
				if (utils.isNetworkAvailable(VideoDownloader.this)) {
					PackageInfo pInfo = getPackageManager().getPackageInfo(
							getPackageName(), 0);
					String version = pInfo.versionName;

					// ask the server whether a newer version exists

					StringBuilder builder = new StringBuilder();
					String url = "http://updates.example/needUpdate.php?app=XDownloader&version="
							+ version;
					int statusCode = 0;
					HttpGet httpGet = new HttpGet();
					httpGet.setURI(new URI(url));
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse response = httpClient.execute(httpGet);
					StatusLine statusLine = response.getStatusLine();
					statusCode = statusLine.getStatusCode();
					if (statusCode == 200) {
						HttpEntity entity = response.getEntity();
						InputStream content = entity.getContent();
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(content));
						String line;
						while ((line = reader.readLine()) != null) {
							builder.append(line);
						}
					}
					if ("1".equals(builder.toString())) {
						updateAvailable = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

	}

	/**
	 * onPreExecute shows the DOWNLOAD_APK bar; the worker saves the file to utils.apkPath;
	 * onPostExecute dismisses the bar and opens the package installer only when the file's
	 * signatures match this app's.
	 */
	final class ApkDownloadTask extends AsyncTask {

		// can use UI thread here
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DOWNLOAD_APK);
		}

		// automatically done on worker thread (separate from UI thread)
		@Override
		protected Object doInBackground(final Object... args) {
			// execute received a String array as its varargs, so args is that same array and the
			// cast holds.
			return downloadApk((String[]) args);
		}

		// can use UI thread here
		@Override
		protected void onProgressUpdate(final Object... values) {
			
			String[] progress = (String[]) values;
			Log.d("ANDRO_ASYNC", progress[0]);
			// The value is a whole percent from 0 to 100 formatted by downloadApk.
			progressDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(final Object result) {
			dismissDialog(DOWNLOAD_APK);
			// When the check fails, the file is deleted and nothing is shown.
			if (!isSignedAsInstalledPackage(utils.apkPath)) {
				new File(utils.apkPath).delete();
				return;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(
					Uri.parse("file:///" + utils.apkPath),
					"application/vnd.android.package-archive");
			startActivity(intent);
		}

		/**
		 * True only when the archive parses, has at least one signature, names this app's package,
		 * and its signature array equals the installed one element by element and in order; any
		 * exception gives false.
		 */
		private boolean isSignedAsInstalledPackage(String path) {
			try {
				PackageManager pm = getPackageManager();
				PackageInfo archive = pm.getPackageArchiveInfo(path,
						PackageManager.GET_SIGNATURES);
				if (archive == null || archive.signatures == null
						|| archive.signatures.length == 0
						|| !getPackageName().equals(archive.packageName)) {
					return false;
				}
				PackageInfo installed = pm.getPackageInfo(getPackageName(),
						PackageManager.GET_SIGNATURES);
				return Arrays.equals(archive.signatures, installed.signatures);
			} catch (Exception e) {
				return false;
			}
		}

		/**
		 * Reads the length from one connection and the bytes from a second one opened by
		 * openStream. The percent is computed in long, so files over about 21 MB cannot overflow:
		 * 512000 of 1024000 bytes gives 50. Any exception leaves a partial or missing file and
		 * still returns null, and onPostExecute then checks whatever is on disk.
		 */
		private String downloadApk(String... sUrl) {
			int count;
			try {
				URL url = new URL(sUrl[0]);
				URLConnection connection = url.openConnection();
				connection.connect();
				int lengthOfFile = connection.getContentLength();
				
				Log.d("ANDRO_ASYNC", "Lenght of file: " + lengthOfFile);

				InputStream input = new BufferedInputStream(url.openStream());
				OutputStream output = new FileOutputStream(utils.apkPath);
				byte data[] = new byte[1024];
				long total = 0;
				while ((count = input.read(data)) != -1) {
					total += count;
					publishProgress(new String[] { ""+(int)((total*100)/lengthOfFile) });
					output.write(data, 0, count);
				}
				output.flush();
				output.close();
				input.close();
			} catch (Exception e) {}
			return null;
		}
	}

	/**
	 * Closes only when no task is waiting (0) or downloading (1), or when the exit dialog's
	 * cancel button set exitRequested. Otherwise it shows the confirmation dialog instead, and
	 * the activity stays open.
	 */
	@Override
	public void finish() {

		int downloadNumber = 0;

		if (downloadsAdapter != null && !exitRequested) {
			for (int i = 0; i < downloadsAdapter.getCount(); i++) {
				// waiting (0) or downloading (1)
				if (downloadsAdapter.getItem(i).state <= DownloadTask.STATE_DOWNLOADING) {
					downloadNumber++;
				}
			}
		}

		if (downloadNumber > 0) {
			// Shows the confirmation dialog instead of closing; its positive button sets
			// exitRequested, so the next finish() closes.
			showDialog(DOWNLOAD_FINISHED);
		} else {
			
			if (downloadsAdapter != null) {
				// Clearing the adapter also empties the static downloads list, so finished tasks
				// do not show up in a later instance in the same process.
				downloadsAdapter.clear();
			}

			super.finish();
		}

	}

	@Override
	public boolean isFinishing() {

		return super.isFinishing();
	}

	@Override
	protected void onDestroy() {

		// Set before super so the polling thread stops posting.
		destroyed = true;
		super.onDestroy();

	}

	@Override
	protected void onStop() {

		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle icicle) {

		if (downloadsAdapter != null) {
			// Stores the count under nbobject and each task under object0 to objectN-1, so
			// DownloadTask must be Serializable.
			icicle.putInt("nbobject", downloadsAdapter.getCount());

			for (int i = 0; i < downloadsAdapter.getCount(); i++) {
				icicle.putSerializable("object" + i,
						downloadsAdapter.getItem(i));
			}
		}
		super.onSaveInstanceState(icicle);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		// A bundle without the count gives 0, so nothing is restored.
		int nbdownload = savedInstanceState.getInt("nbobject");

		for (int i = 0; i < nbdownload; i++) {
			DownloadTask d = (DownloadTask) savedInstanceState
					.getSerializable("object" + i);
			// The static list outlives a recreated activity in the same process, and its tasks
			// go on as they are; only tasks it lacks are added.
			if (downloadsAdapter.getPosition(d) >= 0) {
				continue;
			}
			downloadsAdapter.add(d);

			// A task saved mid-download is restarted on restore. A failed one goes through
			// resumeHook; any other one is resumed.
			if (d.state == DownloadTask.STATE_DOWNLOADING && !d.failed) {
				d.resume();
			}
			if (d.state == DownloadTask.STATE_DOWNLOADING && d.failed) {
				DownloadTask.resumeHook();
			}
		}

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// True only when the list is longer than what is visible and the last visible row reaches
		// the end, so a short list that fits the screen never pages.
		boolean loadMore = visibleItemCount < totalItemCount
				&& firstVisibleItem + visibleItemCount >= totalItemCount
				&& totalItemCount > 0;

		if (loadMore) {
			try {

				// Starts at 6 and drops by one per enabled source, so with two sources the limit
				// is 4 and pageNumber climbs from 1 to 4.
				int pageNb = 6;

				if (searcher.useYoutube) {
					pageNb--;
				}

				if (searcher.useDailymotion) {
					pageNb--;
				}

				if (searcher.useXvideos) {
					pageNb--;
				}

				if (searcher.useXhamster) {
					pageNb--;
				}

				// Requiring finished means a new page is not requested while one is loading;
				// finished is cleared here on the UI thread, so later scroll callbacks do not
				// start a second thread.
				if (pageNumber < pageNb && searcher.finished) {

					pageNumber++;
					searcher.finished = false;
					setProgressBarIndeterminateVisibility(true);

					// Starts the next page, waits in 100 ms steps until the searcher is finished,
					// then posts scrollRunnable to copy the new rows on the UI thread.
					Thread thread = new Thread() {
						@Override
						public void run() {

							searcher.query = searchQuery;

							searcher.useXhamster = xhamsterCheck.isChecked();
							searcher.useXvideos = xvideosCheck.isChecked();

							searcher.startSearch(pageNumber);

							while (!searcher.finished) {
								try {
									Thread.sleep(100);
									scrollHandler.sendEmptyMessageDelayed(0,
											100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}

							scrollHandler.post(scrollRunnable);

						}
					};
					thread.start();

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {

					if (searcher.finished) {
						break;
					}

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
			}
		});

		thread.start();

	}

	/**
	 * Created during construction on the UI thread, so posted runnables run there.
	 */
	final Handler pollHandler = new Handler();

	/**
	 * Caps active downloads at two and starts at most one waiting task per pass.
	 */
	final Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {

			// One refresh at a time, please
			if (refreshing) {
				return;
			}

			try {
				// Lock
				refreshing = true;

				// Refresh the layout
				downloadsAdapter.notifyDataSetChanged();

				// Count the running downloads
				int nbdl = 0;
				// For example, with one task downloading and two waiting, a pass starts the first
				// waiting task; the second is left for a later pass, which starts it only while
				// fewer than two are downloading.
				for (int i = 0; i < downloadsAdapter.getCount(); i++) {

					if (downloadsAdapter.getItem(i).state == DownloadTask.STATE_DOWNLOADING) {
						nbdl++;
					}
				}

				// Fewer than two downloads running?
				if (nbdl < 2) {
					// Search for a download which is waiting and start it, 1 by
					// one
					for (int i = 0; i < downloadsAdapter.getCount(); i++) {
						if (downloadsAdapter.getItem(i).state == DownloadTask.STATE_IDLE) {
							// For the first waiting task, bufferedBytes decides what happens.
							// STATE_IDLE starts the download; STATE_COMPLETE and STATE_DOWNLOADING
							// call downloadHook instead.
							if (downloadsAdapter.getItem(i).bufferedBytes == DownloadTask.STATE_COMPLETE) {

								DownloadTask.downloadHook();
								break;

							} else if (downloadsAdapter.getItem(i).bufferedBytes == DownloadTask.STATE_DOWNLOADING) {

								DownloadTask.downloadHook();
								break;

							} else if (downloadsAdapter.getItem(i).bufferedBytes == DownloadTask.STATE_IDLE) {

								// Start the download
								downloadsAdapter.getItem(i).startDownload(utils.xDownloaderDir);
							}

							// only the first waiting download is handled per
							// pass
							break;
						}
					}
				}

			} finally {
				// Unlock
				refreshing = false;
			}
		}
	};

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	final Handler scrollHandler = new Handler();
	/**
	 * Same cumulative copy as updateHandler's finished branch, run on the UI thread after a scroll
	 * page completes.
	 */
	final Runnable scrollRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				results = searcher.getVideos();
				setProgressBarIndeterminateVisibility(false);

				for (int i = resultsAdapter.getCount(); i < results.size(); i++) {
					totalVideos++;
					System.out.println("NB VIDEOS TOTAL === " + totalVideos);
					resultsAdapter.add(results.get(i));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Fills result rows from R.layout.row; items is the list given to super, so it is the
	 * adapter's own backing list.
	 */
	private final class ResultsListAdapter extends ArrayAdapter<DownloadTask> {

		private ArrayList<DownloadTask> items;

		public ResultsListAdapter(Context context,
				ArrayList<DownloadTask> items) {
			super(context, R.layout.row, items);

			try {
				this.items = items;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			try {

				if (view == null) {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = vi.inflate(R.layout.row, null);
				}

				// With a recycled view and a sourceType outside 0 to 3, the source icon from the
				// previous row stays.
				final DownloadTask o = items.get(position);
				if (o != null) {

					ImageView icon = (ImageView) view.findViewById(R.id.icon);
					ImageLoader.getInstance().load(icon, o.getThumbnail(),
							true);

					ImageView sourceSite = (ImageView) view
							.findViewById(R.id.sourcesite);

					if (o.sourceType == 0) {
						sourceSite.setImageDrawable(getResources()
								.getDrawable(R.drawable.youtube));
					}

					if (o.sourceType == 1) {
						sourceSite.setImageDrawable(getResources().getDrawable(
								R.drawable.xvideos));
					}

					if (o.sourceType == 2) {
						sourceSite.setImageDrawable(getResources().getDrawable(
								R.drawable.daily));
					}

					if (o.sourceType == 3) {
						sourceSite.setImageDrawable(getResources().getDrawable(
								R.drawable.xhamster));
					}

					TextView top = (TextView) view.findViewById(R.id.toptext);
					TextView bottom = (TextView) view
							.findViewById(R.id.bottomtext);
					if (top != null) {
						top.setText(o.getTitle());
					}
					if (bottom != null) {
						bottom.setText(getString(R.string.duration) + " "
								+ o.getDuration());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}
	}

	/**
	 * Shows each task's title and state text in the downloads tab; pollRunnable calls
	 * notifyDataSetChanged every two seconds, so getView runs again and again while the tab is
	 * shown.
	 */
	private final class DownloadListAdapter extends ArrayAdapter<DownloadTask> {

		private ArrayList<DownloadTask> items;

		public DownloadListAdapter(Context context,
				ArrayList<DownloadTask> items) {
			super(context, R.layout.rowdownload, items);

			try {
				this.items = items;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			try {

				if (view == null) {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = vi.inflate(R.layout.rowdownload, null);
				}

				final DownloadTask download = items.get(position);
				if (download != null) {

					ImageView icon = (ImageView) view.findViewById(R.id.icon);
					ImageLoader.getInstance().load(icon,
							download.getThumbnail(), true);

					TextView top = (TextView) view.findViewById(R.id.toptext);
					TextView bottom = (TextView) view
							.findViewById(R.id.bottomtext);
					if (top != null) {
						top.setText(download.getTitle());
					}

					// State 0 shows a fixed waiting label; states 1 to 4 show the task's
					// progressText, colored by state.
					switch (download.state) {
					case 0:
						// waiting

						if (bottom != null) {
							bottom.setText(Html.fromHtml("<font color=\"#"
									+ "FFFFFF" + "\">"
									+ getString(R.string.progress)
									+ "</font><font color=\"#" + "FFFFFF"
									+ "\">" + getString(R.string.waiting)
									+ "</font>"));
						}
						break;

					case 1:
						// downloading

						if (bottom != null) {
							bottom.setText(Html.fromHtml("<font color=\"#"
									+ "FFFFFF" + "\">"
									+ getString(R.string.progress)
									+ "</font><font color=\"#" + "25adc0"
									+ "\">" + download.progressText
									+ "</font>"));
						}
						break;

					case 2:
						// complete

						if (bottom != null) {
							bottom.setText(Html.fromHtml("<font color=\"#"
									+ "FFFFFF" + "\">"
									+ getString(R.string.progress)
									+ "</font><font color=\"#" + "7CFC00"
									+ "\">" + download.progressText
									+ "</font>"));
						}

						// force the MediaScanner to scan files
						if (!download.verified) {
							// Setting verified first limits the media scan broadcasts to one pair
							// per task, despite the repeated getView calls.
							download.verified = true;

							// Sends scan requests for the external video and audio content URIs.
							Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
							sendBroadcast(new Intent(
									Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
									contentUri));

							contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
							sendBroadcast(new Intent(
									Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
									contentUri));
						}

						break;

					case 3:
						// error

						if (bottom != null) {
							bottom.setText(Html.fromHtml("<font color=\"#"
									+ "FFFFFF" + "\">"
									+ getString(R.string.progress)
									+ "</font><font color=\"#" + "FF0000"
									+ "\">" + download.progressText
									+ "</font>"));
						}

						break;
					case 4:
						// canceled

						if (bottom != null) {
							bottom.setText(Html.fromHtml("<font color=\"#"
									+ "FFFFFF" + "\">"
									+ getString(R.string.progress)
									+ "</font><font color=\"#" + "FF0000"
									+ "\">" + download.progressText
									+ "</font>"));
						}
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return view;
		}
	}

	@Override
	public void onListItemClick(ListView list, View view, int index, long id) {
		try {
			// The item comes from the results list; which 0 queues it, 1 plays it, 2 opens its
			// details.
			final DownloadTask download = (DownloadTask) list.getAdapter()
					.getItem(index);

			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.chooseAction))
					.setItems(R.array.actionList,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (which == 1) {
										// play
										Intent intent = new Intent(
												VideoDownloader.this,
												player.class);

										intent.putExtra(
												"com.galratix.xvideodownloader.VideoUint",
												download);
										VideoDownloader.this
												.startActivity(intent);

									} else if (which == 2) {
										// details
										Intent intent = new Intent(
												VideoDownloader.this,
												infosvideos.class);
										intent.putExtra(
												"com.galratix.xvideodownloader.VideoUint",
												download);
										VideoDownloader.this
												.startActivity(intent);

									} else if (which == 0) {

										// Duplicates are matched by page URL; a task already in
										// the queue is ignored silently.
										boolean found = false;

										for (int i = 0; i < downloadsAdapter
												.getCount(); i++) {
											if (downloadsAdapter.getItem(i)
													.getPageUrl().equals(download
													.getPageUrl())) {
												found = true;
											}
										}

										if (found) {
											return;
										}

										// queue as waiting
										download.state = DownloadTask.STATE_IDLE;

										// Adding to the adapter puts the task in the static list
										// and the downloads tab; with bufferedBytes set to
										// STATE_IDLE, pollRunnable takes the branch that starts
										// the download.
										downloadsAdapter.add(download);
										download.bufferedBytes = DownloadTask.STATE_IDLE;
									}
								}
							}).create().show();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

}

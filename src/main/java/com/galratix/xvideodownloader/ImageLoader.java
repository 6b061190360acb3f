/*
 * Loads bitmaps from URLs into ImageViews one download at a time, keeping decoded images in an
 * in-memory map keyed by URL. load answers cache hits at once and puts misses in a FIFO queue.
 * processNext takes items off that queue and starts at most one ImageDownloadThread, guarded by
 * busy. That thread decodes the response and posts finish to a Handler created on the thread that
 * built it. finish stores the bitmap, fills the view, clears busy and calls processNext again, so
 * the queue drains as a chain of downloads.
 */
package com.galratix.xvideodownloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public final class ImageLoader {

	private static ImageLoader instance = null;
	/**
	 * Keyed by URL with no size limit. Only clearCache empties it.
	 */
	private HashMap<String, Bitmap> cache = new HashMap<String, Bitmap> ();

	private Queue<ImageRequest> queue = new LinkedList<ImageRequest>();
	/**
	 * True while a download thread is in flight. processNext starts nothing new while it is set.
	 */
	private boolean busy = false;

	/**
	 * Shown in the view when a download gives no bitmap, if one has been set.
	 */
	private Bitmap placeholder;
	/**
	 * The in-flight thread. finish reads its request and then clears the field.
	 */
	private ImageDownloadThread downloadThread;

	// Singleton
	public static ImageLoader getInstance() {
		if(instance == null) {
			instance = new ImageLoader();
		}
		return instance;
	}

	private ImageLoader() {
	}

	public final void load(ImageView view, String url, boolean cache) {

		// Load image asynchronously

		Bitmap imagebitmap = this.cache.get(url);

		if(imagebitmap == null) {

			// Cache miss

			// Add to queue and process queue
			Iterator<ImageRequest> itr = this.queue.iterator();
			// Each view keeps at most one queued request, so a view only gets the last URL asked
			// for while waiting. A request already downloading is not in the queue and still
			// completes into the view.
			if(view != null) {

				// Clear the imageview while loading
				view.setImageBitmap(null);

				// Find duplicate imageviews, if found, cancel previous request
				while(itr.hasNext()) {
					ImageRequest request = itr.next();
					if(view.equals(request.view)) {
						itr.remove();
						break;
					}
				}
			} else if(url != null) {

				// Drop an earlier request for the same url
				while(itr.hasNext()) {
					ImageRequest request = itr.next();
					if(request.url.equals(url)) {
						itr.remove();
						break;
					}
				}
			}

			// New requests go to the tail and are served in order.
			this.queue.add(new ImageRequest(view, url, cache));
			this.processNext();
		} else {

			// Cache hit
			if(view != null) {
				view.setImageBitmap(this.cache.get(url));
			}
		} 
	}

	public final void clearQueue() {
		// Drops pending requests only. A download already in flight still finishes and calls
		// processNext on the new, empty queue.
		this.queue = new LinkedList<ImageRequest>();
	}

	public final void clearCache() {
		this.cache = new HashMap<String, Bitmap> ();
	}

	private void processNext() {

		// Process next request in queue
		Iterator<ImageRequest> itr = this.queue.iterator();
		// The loop continues only through cache hits, which clear busy again. The first miss
		// starts a thread and ends the loop. For a queue of [A cached, B not cached], A is shown
		// at once and B starts downloading.
		while(!this.busy && itr.hasNext()) {
			this.busy = true;
			ImageRequest request = itr.next();
			itr.remove();

			// The cache is checked again because an earlier download may have stored this URL
			// after the request was queued.
			if(this.cache.get(request.url) != null) {

				// Cache hit
				this.busy = false;

				if(request.view != null) {
					request.view.setImageBitmap(this.cache.get(request.url));
				}
			} else {

				// Cache miss
				this.downloadThread = new ImageDownloadThread(request);
				this.downloadThread.start();
			}
		}
	}

	private final class ImageDownloadThread extends Thread {

		/**
		 * Created in the constructor, on the thread that built this object, so finish runs on that
		 * thread and not on the download thread.
		 */
		final Handler handler = new Handler();
		private HttpURLConnection connection;
		public ImageRequest request;

		final Runnable finish = new Runnable() {
			public final void run() {
				if(ImageLoader.this.downloadThread != null) {
					ImageRequest request = ImageLoader.this.downloadThread.request;

					// The bitmap stays null when the connection or the decode failed.
					if(request.bitmap != null) {
						// A request made with cache false is shown but not stored.
						if(request.useCache) {
							ImageLoader.this.cache.put(request.url, request.bitmap);
						}

						if(request.view != null) {
							request.view.setImageBitmap(request.bitmap);
						}
					} else {
						if(ImageLoader.this.placeholder != null && request.view != null) {
							request.view.setImageBitmap(ImageLoader.this.placeholder);
						}
					}
				}

				ImageLoader.this.downloadThread = null;
				ImageLoader.this.busy = false;

				// Continue with the next queued request
				ImageLoader.this.processNext();
			}
		};

		public ImageDownloadThread (ImageRequest request) {
			this.request = request;
		}

		public final void run() {

			InputStream stream = null;
			this.connection = null;
			try {
				URL url = new URL(this.request.url);
				this.connection = (HttpURLConnection) url.openConnection();
				this.connection.setDoInput(true);
				this.connection.connect();
				stream = this.connection.getInputStream();

				// decodeStream returns null when the data cannot be decoded as an image.
				this.request.bitmap = BitmapFactory.decodeStream(stream);

				stream.close();
				this.connection.disconnect();
				this.connection = null;
				stream = null;
			} catch (Exception e) {
			}

			// Close stream if exception occurred
			try {
				if(stream != null) {
					stream.close();
				}
			} catch(Exception e) {
			}
			if(this.connection != null) {
				this.connection.disconnect();
			}
			this.connection = null;

			// finish is posted on success and failure alike, so busy is always cleared and the
			// queue keeps moving.
			this.handler.post(this.finish);
		}

	};

	private final class ImageRequest {

		public ImageView view;
		public String url;
		public Bitmap bitmap;
		public boolean useCache;

		public ImageRequest(ImageView view, String url, boolean cache) {
			this.view = view;
			this.url = url;
			this.bitmap = null;
			this.useCache = cache;
		}
	}
}

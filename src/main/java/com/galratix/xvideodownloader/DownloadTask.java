/*
 * Represents one video to download: its listing metadata (title, duration, views and so on), the
 * page it came from, and the live progress of its transfer. startDownload and resume each start a
 * worker thread. That thread first calls resolveUrl to turn pageUrl into a direct media address,
 * then copies the HTTP response into filePath in 1024-byte reads, rewriting progressText after
 * each read. A transfer that ends within 2048 bytes of totalBytes is inserted into MediaStore and
 * marked complete; a shorter one is marked as an error. cancel reaches the running thread only
 * through the volatile cancelRequested flag. Other threads see the outcome through the volatile
 * state and progressText fields.
 */
package com.galratix.xvideodownloader;

import android.content.ContentValues;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.webkit.URLUtil;

public final class DownloadTask implements java.io.Serializable {
    /**
     * Codes held in state. A task starts at STATE_IDLE (0, the int default), moves to
     * STATE_DOWNLOADING while a worker thread runs, and ends in STATE_COMPLETE, STATE_ERROR or
     * STATE_CANCELLED.
     */
    public static int STATE_IDLE = 0;
    public static int STATE_DOWNLOADING = 1;
    public static int STATE_COMPLETE = 2;
    public static int STATE_ERROR = 3;
    public static int STATE_CANCELLED = 4;

    private String title;
    private String duration;
    private String description;
    private String thumbnail;
    private String views;
    private int index;
    /**
     * True only while resolveUrl is running.
     */
    public boolean resolving;
    String name;

    /**
     * Direct media address produced by resolveUrl. An empty string means no usable address was
     * found.
     */
    public String resolvedUrl = "";
    public boolean paused = false;

    /**
     * Written by the worker thread and read elsewhere, so it is volatile. It holds either a
     * percentage line such as "50% (0.5 / 1 MB)" or a status word such as "Cancelled" or "Error
     * !".
     */
    public volatile String progressText = "0%";
    /**
     * Set from Content-Length in startDownload and raised to at least 1, so the percentage
     * division never divides by zero. resume reuses the value from that earlier run.
     */
    public int totalBytes = 0;
    /**
     * Bytes written to filePath so far. startDownload zeroes it; resume starts it at the file's
     * length.
     */
    private int downloadedBytes = 0;
    private String sourcePage = "";
    /**
     * Volatile because the worker thread changes it while other threads poll it.
     */
    public volatile int state;
    /**
     * Chosen in startDownload. resume writes into this same path, and the cancel paths delete it.
     */
    public String filePath = "";

    /**
     * Selects the extractor in resolveUrl; only 1 and 3 are handled.
     */
    public int sourceType;
    
    private String date;

    /**
     * Set by cancel and cleared by startDownload. Both transfer loops test it before every read.
     */
    private volatile boolean cancelRequested = false;

    /**
     * Page that resolveUrl extracts the media address from.
     */
    private String pageUrl;

    public boolean completed = false;
    public boolean failed = false;
    public boolean verified = false;
    public int priority = 0;
    int attempts;
    public String tempPath = utils.xDownloaderDir + "temp.mp4";
    public int bufferedBytes = 0;

    /**
     * A task still waiting is cancelled at once, so the poll skips it. Otherwise this sets a flag
     * that the transfer loops check between 1024-byte reads, then delete the partial file.
     */
    public final void cancel() {
        // The flag is set before the state test, so a task that is already downloading still sees
        // the request at its next read.
        this.cancelRequested = true;
        // Only a task that has not started flips to cancelled here. A running task becomes
        // cancelled when its worker thread notices the flag.
        if (this.state == DownloadTask.STATE_IDLE) {
            this.state = DownloadTask.STATE_CANCELLED;
            this.progressText = "Cancelled";
        }
    }

    public final void resolveUrl() {

        // Extracting video address from web page
        this.resolving = true;
        // Clearing first means a failed or unsupported lookup leaves an empty address instead of a
        // stale one from an earlier call.
        this.resolvedUrl = "";
        this.attempts = 0;
        // sourceType 3 uses extractMp4Url and 1 uses extractFlvUrl. Any other value leaves
        // resolvedUrl empty, so startDownload's isNetworkUrl check skips the transfer and ends
        // the task in the error state.
        if (this.sourceType == 3) {
            this.resolvedUrl = utils.extractMp4Url(this.pageUrl);
        } else if (this.sourceType == 1) {
            this.resolvedUrl = utils.extractFlvUrl(this.pageUrl);
        }

        this.resolving = false;
    }


    public final void setIndex(int i) {
        this.index = i;
    }

    public final String getDate() {
        return this.date;
    }

    public final void setDate(String v) {
        this.date = v;
    }

    public final String getPageUrl() {
        return this.pageUrl;
    }

    public final void setPageUrl(String v) {
        this.pageUrl = v;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setTitle(String v) {
        this.title = v;
    }

    public final String getDuration() {
        return this.duration;
    }

    public final void setDuration(String v) {
        // A blank or whitespace-only value is stored as "Unknown". v must not be null, because
        // trim is called on it.
        if (v.trim().equals(""))
            v = "Unknown";
        this.duration = v;
    }

    public final String getDescription() {
        return this.description;
    }

    public final void setDescription(String v) {
        this.description = v;
    }

    public final String getThumbnail() {
        return this.thumbnail;
    }

    public final void setThumbnail(String v) {
        this.thumbnail = v;
    }

    public final String getViews() {
        return this.views;
    }

    public final void setViews(String v) {
        this.views = v;
    }

    /**
     * Continues a partial file from its length on disk, which becomes downloadedBytes (bytes still
     * buffered when a transfer broke never reached the file), or from byte 0 when the server
     * ignores Range. It relies on totalBytes and filePath still holding the values from the
     * earlier startDownload. The page is resolved again first.
     */
    public final void resume() {
        // The work runs on a new thread, so resume returns at once. Callers follow progress
        // through state and progressText.
        Thread resumeThread = new Thread(new Runnable() {
            public final void run() {
                try {
                    java.io.InputStream stream = null;

                    // Gives this new thread its own Looper; the call is made once per thread.
                    Looper.prepare();
                    DownloadTask.this.progressText = "Resuming file...";
                    DownloadTask.this.state = DownloadTask.STATE_DOWNLOADING;
                    DownloadTask.this.resolveUrl(); 
                    DownloadTask.this.state = DownloadTask.STATE_DOWNLOADING;
                    DownloadTask.this.downloadedBytes = (int) new java.io.File(DownloadTask.this.filePath).length();
                    java.net.URLConnection connection = new java.net.URL(
                            DownloadTask.this.resolvedUrl).openConnection();
                    // The range is open-ended, so the request covers the rest of the file. For a
                    // 3145728-byte partial file the header is "bytes=3145728-".
                    connection.setRequestProperty("Range", "bytes="
                            + DownloadTask.this.downloadedBytes + "-");
                    connection.connect();
                    stream = connection.getInputStream();
                    // A server that ignores Range sends the whole file without Content-Range,
                    // so it is written again from byte 0.
                    if (connection.getHeaderField("Content-Range") == null) {
                        DownloadTask.this.downloadedBytes = 0;
                    }

                    if (stream != null) {                         
                        // Mode "rw" creates the file if it is missing and does not truncate it, so
                        // the bytes before the seek position are kept.
                        java.io.RandomAccessFile raf = new java.io.RandomAccessFile(
                                DownloadTask.this.filePath, "rw");
                        raf.seek(DownloadTask.this.downloadedBytes);
                        java.text.DecimalFormat decform = new java.text.DecimalFormat(
                        "#.##");

                        byte buffer[] = new byte[1024];
                        // Cancellation is checked once per 1024-byte read, so a cancel takes
                        // effect after at most one more blocking read.
                        while (DownloadTask.this.cancelRequested == false) {
                            int bytesread = stream.read(buffer);
                            // With a non-empty buffer, read returns at least 1 or -1 at end of
                            // stream, so the else branch is the end of the transfer.
                            if (bytesread > 0) {
                                raf.write(buffer, 0, bytesread);
                                DownloadTask.this.downloadedBytes += bytesread;
                                // Example: 524288 of 1048576 bytes gives 50.0. The "#.##" format
                                // then renders the sizes as 0.5 and 1, so the text reads "50% (0.5
                                // / 1 MB)".
                                float percentage = (float) DownloadTask.this.downloadedBytes
                                        / DownloadTask.this.totalBytes * 100;
                                String downloadText = Math.round(percentage)
                                        + "% (";
                                downloadText += decform
                                        .format((float) DownloadTask.this.downloadedBytes
                                                / 1024 / 1024)
                                        + " / ";
                                downloadText += decform
                                        .format((float) DownloadTask.this.totalBytes
                                                / 1024 / 1024)
                                        + " MB)";
                                DownloadTask.this.progressText = downloadText;
                            } else {

                                // Done
                                stream.close();
                                raf.close();

                                // Check completed file size
                                boolean completedcheck = (DownloadTask.this.downloadedBytes + 2048) >= DownloadTask.this.totalBytes;
                                if (completedcheck) {

                                    // Registers the finished file with the media provider's
                                    // external video collection. DATA holds the file path.
                                    ContentValues cv = new ContentValues(5);
                                    cv.put(MediaColumns.DISPLAY_NAME,
                                            DownloadTask.this.title);
                                    cv.put(MediaColumns.TITLE,
                                            DownloadTask.this.title);
                                    // The duration text is converted to milliseconds for the
                                    // DURATION column.
                                    cv.put(MediaStore.Video.VideoColumns.DURATION, utils
									       .parseDurationMs(DownloadTask.this.duration));
                                    cv.put(MediaColumns.DATA,
                                            DownloadTask.this.filePath);
                                    cv.put(MediaColumns.SIZE,
                                            DownloadTask.this.totalBytes);
                                    cv.put(MediaColumns.MIME_TYPE, "video/mp4");
                                    // This resolution is a fixed value; it is not read from the
                                    // file.
                                    cv.put(MediaStore.Video.VideoColumns.RESOLUTION, "480x320");
                                    VideoDownloader.appContext
                                            .getContentResolver()
                                            .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);

                                    DownloadTask.this.state = DownloadTask.STATE_COMPLETE;
                                    DownloadTask.this.progressText = "Video Complete";

                                } else {
                                    DownloadTask.this.progressText = "Uncomplete (Check connection)";
                                    DownloadTask.this.state = DownloadTask.STATE_ERROR;
                                }

                                return;
                            }

                        }
                        // Loop left because the download was cancelled
                        DownloadTask.this.state = DownloadTask.STATE_CANCELLED;
                        DownloadTask.this.progressText = "Cancelled";
                        stream.close();
                        raf.close();                           
                        utils.deleteFile(DownloadTask.this.filePath);
                    } else {
                        // This is not an IOException, so it escapes the catch below and ends the
                        // thread without setting state.
                        throw new RuntimeException("stream is null");
                    }
                    
                } catch (java.io.IOException e) {
                    // The partial file stays, and its length is the offset resume requests next.
                    DownloadTask.this.state = DownloadTask.STATE_ERROR;
                    DownloadTask.this.progressText = "Error !";                   
                }

            }
        });
        resumeThread.start();        
    }

    // Empty hook
    public static void resumeHook() {
    }

    public final void startDownload(String _sourcePage) {
        // Refuses a second start while a transfer is running, so two threads never write the same
        // task.
        if (this.state == DownloadTask.STATE_DOWNLOADING)
            return;

        // These fields are reset before the thread starts, so pollers see downloading immediately.
        // An earlier cancel request does not carry over into the new run.
        this.state = DownloadTask.STATE_DOWNLOADING;
        this.sourcePage = _sourcePage;
        this.cancelRequested = false;
        this.downloadedBytes = 0;
        this.progressText = "";
        this.failed = false;

        Thread downloadThread = new Thread(new Runnable() {
            public final void run() {
                java.io.InputStream stream = null;
                DownloadTask.this.progressText = "Fetching...";
                Looper.prepare();
                DownloadTask.this.resolveUrl();
                // A cancel that arrives during page resolution is caught here, before any
                // connection is opened.
                if (DownloadTask.this.cancelRequested) {
                    DownloadTask.this.state = DownloadTask.STATE_CANCELLED;
                    DownloadTask.this.progressText = "Cancelled";
                    return;
                } else if (URLUtil.isNetworkUrl(DownloadTask.this.resolvedUrl)) {
                    try {
                        java.net.URLConnection connection = new java.net.URL(
                                DownloadTask.this.resolvedUrl).openConnection();
                        // A timeout of zero means the connect waits without limit.
                        connection.setConnectTimeout(0);
                        connection.connect();
                        stream = connection.getInputStream();

                        if (stream != null) {
                            // getContentLength returns -1 when the length is unknown, and the
                            // value is then raised to 1. In that case the percentage climbs past
                            // 100, and any finished transfer passes the completion check, since
                            // downloadedBytes + 2048 is always at least 1.
                            DownloadTask.this.totalBytes = connection.getContentLength();
                            if(DownloadTask.this.totalBytes <= 0)
                            	DownloadTask.this.totalBytes = 1;
                            // The file name is built from the source page and the title, with an
                            // .mp4 extension.
                            DownloadTask.this.filePath = utils.uniqueFileName(
                                            DownloadTask.this.sourcePage,
                                            DownloadTask.this.title, ".mp4");
                            java.text.DecimalFormat decform = new java.text.DecimalFormat(
                                    "#.##");
                            // FileOutputStream creates the file or truncates an existing one, so
                            // each start writes from byte 0.
                            java.io.BufferedOutputStream outstream = new java.io.BufferedOutputStream( new java.io.FileOutputStream(DownloadTask.this.filePath));
                            byte buffer[] = new byte[1024];
                            while (DownloadTask.this.cancelRequested == false) {
                                int bytesread = stream.read(buffer);
                                if (bytesread > 0) {
                                    outstream.write(buffer, 0, bytesread);
                                    // Counting after each write keeps downloadedBytes equal to the
                                    // bytes handed to the output stream.
                                    DownloadTask.this.downloadedBytes += bytesread;
                                    float percentage = (float) DownloadTask.this.downloadedBytes
                                            / DownloadTask.this.totalBytes * 100;
                                    String downloadText = Math.round(percentage)
                                            + "% (";
                                    downloadText += decform
                                            .format((float) DownloadTask.this.downloadedBytes
                                                    / 1024 / 1024)
                                            + " / ";
                                    downloadText += decform
                                            .format((float) DownloadTask.this.totalBytes
                                                    / 1024 / 1024)
                                            + " MB)";
                                    DownloadTask.this.progressText = downloadText;
                                } else {
                                    // Done
                                    stream.close();
                                    outstream.flush();
                                    outstream.close();

                                    // Check completed file size
                                    boolean completedcheck = (DownloadTask.this.downloadedBytes + 2048) >= DownloadTask.this.totalBytes;

                                    if (completedcheck) {

                                        ContentValues cv = new ContentValues(5);
                                        cv.put(MediaColumns.DISPLAY_NAME,
                                                DownloadTask.this.title);
                                        cv.put(MediaColumns.TITLE,
                                                DownloadTask.this.title);

                                        cv.put(MediaStore.Video.VideoColumns.DURATION, utils
									           .parseDurationMs(DownloadTask.this.duration));
                                        cv.put(MediaColumns.DATA,
                                                DownloadTask.this.filePath);
                                        cv.put(MediaColumns.SIZE,
                                                DownloadTask.this.totalBytes);
                                        cv.put(MediaColumns.MIME_TYPE, "video/mp4");
                                        cv.put(MediaStore.Video.VideoColumns.RESOLUTION, "480x320");

                                        VideoDownloader.appContext.getContentResolver()
                                                .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);

                                        DownloadTask.this.state = DownloadTask.STATE_COMPLETE;
                                        DownloadTask.this.progressText = "Video Complete";

                                    } else {
                                        DownloadTask.this.progressText = "Uncomplete (Check connection)";
                                        DownloadTask.this.state = DownloadTask.STATE_ERROR;
                                    }

                                    return;
                                }
                            }
                            // Loop left because the download was cancelled
                            DownloadTask.this.state = DownloadTask.STATE_CANCELLED;
                            DownloadTask.this.progressText = "Cancelled";
                            stream.close();
                            outstream.close();
                            utils.deleteFile(DownloadTask.this.filePath);                               
                        } else {
                            throw new RuntimeException("stream is null");
                        }
                       
                    } catch (java.io.IOException e) {
                        // An IOException keeps the partial file and its filePath, which resume can
                        // continue from.
                        DownloadTask.this.state = DownloadTask.STATE_ERROR;
                        DownloadTask.this.progressText = "Error !";                      
                    }
                } else {
                    // Reached when resolution gave no http or https address, for example an
                    // unhandled sourceType.
                    DownloadTask.this.state = DownloadTask.STATE_ERROR;
                    DownloadTask.this.progressText = "Error !";
                }
            }
        });
        downloadThread.start();
    }

    // Empty hook
    public static void downloadHook() {
    }

}

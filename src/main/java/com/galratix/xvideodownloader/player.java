/*
 * Fetches a video and plays it full screen on a SurfaceView while an indeterminate loading dialog
 * is shown. onCreate shows the dialog and sends one message to a Handler, which then reschedules
 * itself every 100 ms. After a first tick that only sets the dialog text, each tick starts a
 * worker thread. That thread either resolves the DownloadTask's URL and starts streaming or
 * downloading it, or, once videoPath is set and the surface exists, builds and prepares the
 * MediaPlayer, after which no further tick is scheduled. The UI thread, the ticks and the download
 * thread all read and write stage, videoPath, surfaceReady, downloadStarted, cancelled and the
 * percent fields; finish and onDestroy set cancelled to stop the copy loop.
 */
package com.galratix.xvideodownloader;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.MediaController;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class player extends Activity implements MediaPlayer.OnBufferingUpdateListener,
    MediaPlayer.OnCompletionListener,
    MediaPlayer.OnPreparedListener,
    SurfaceHolder.Callback,
    MediaController.MediaPlayerControl {

	/**
	 * Static, so it is shared by every instance of this activity; it is assigned only in
	 * onCreateDialog.
	 */
	static ProgressDialog progressDialog;

	SurfaceHolder surfaceHolder;
	private SurfaceView surfaceView;
	MediaPlayer mediaPlayer;
	private int videoWidth;
	private int videoHeight;
	private final String logTag = "player";
    private boolean loading = false;
    /**
     * Stays empty until a playable path or URL is known; a non-empty value tells the worker thread
     * to build the MediaPlayer.
     */
    String videoPath = "";
    boolean surfaceReady = false;
    /**
     * Makes resolveUrl and the download start once; later ticks only poll progress.
     */
    boolean downloadStarted = false;

    DownloadTask videoUnit;
	
    /**
     * 0 before the first tick, 1 while the link is being fetched, 2 once streaming or downloading
     * has started; here it only picks the dialog text.
     */
    int stage=0;
    Handler handler;
    /**
     * bufferPercent is written by onBufferingUpdate and downloadPercent by the download thread;
     * both are shown in the dialog message.
     */
    int bufferPercent=0, downloadPercent=0;
    boolean cancelled = false;
        
    private static final int DIALOG_LOADING = 4;
    
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {        
	    case DIALOG_LOADING:	    	
	    	// Each creation replaces the static field, so later code always reaches the most
	    	// recently built dialog.
	    	progressDialog = new ProgressDialog(this);
	    	progressDialog.setIcon(R.drawable.info);
	    	progressDialog.setTitle(getString(R.string.fetchingVideo));
	    	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    	progressDialog.setIndeterminate(true);
			progressDialog.setMessage("");		
	        return progressDialog;        

	    default:
	        return null;
		}
	}

	
    @Override
    public void onCreate(Bundle savedInstanceState) {        
    	surfaceReady = false;
    	super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams. FLAG_FULLSCREEN);
        // The extra must hold a Serializable DownloadTask; its URL is resolved later on a worker
        // thread.
        videoUnit = (DownloadTask) getIntent().getSerializableExtra("com.galratix.xvideodownloader.VideoUint");
        setContentView(R.layout.player);
         
        surfaceView = (SurfaceView)findViewById(R.id.surface);
        surfaceHolder = surfaceView.getHolder();
        // Registering the callback lets surfaceCreated set surfaceReady, which playback waits for.
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);    	
    	
            
        
        stage = 0;
        handler = new Handler() {
    		@Override
    		public final void handleMessage(Message msg) {
    			super.handleMessage(msg);
    			int waitTime = 100;
    			
    			// The first tick only sets the dialog text and reschedules; it starts no thread.
    			if(stage==0) {
        			progressDialog.setTitle(getString(R.string.fetchingVideo));
        			progressDialog.setMessage(getString(R.string.retrieveLink));
        			stage = 1;
        			handler.sendEmptyMessageDelayed(0, waitTime);
    			}
    			else {
		    		if(stage==1) {
		    			progressDialog.setTitle(getString(R.string.BufferingVideo));
		    			progressDialog.setMessage(getString(R.string.Buffering)+" "+bufferPercent+"%");
		    		}
		    		else {
		    			progressDialog.setTitle(getString(R.string.BufferingVideo));
		    			progressDialog.setMessage(getString(R.string.Buffering)+" "+bufferPercent+"%");
		    		}
		    		
		    		// resolveUrl and prepare() can block, so each tick after the first does its
		    		// work on a new thread, never on the UI thread.
		    		new Thread( new Runnable() { public void run() {
		    			
		    			if(videoPath.length() > 0) {
		    				if(surfaceReady) {
		    					if(videoPath=="") {
		    						Toast.makeText(player.this, "Can't play this file!", Toast.LENGTH_LONG).show();
		    					}
		    	            	try {
		    	    	            mediaPlayer = new MediaPlayer(); // this is a class level variable
		    	            		    	            	
		    	    	            mediaPlayer.setDataSource(videoPath);
		    	    	            mediaPlayer.setDisplay(surfaceHolder);
		    	    	            mediaPlayer.setScreenOnWhilePlaying(true); // to prevent phone from going to sleep                            
		    	    	            mediaPlayer.prepare(); // might take long! (for buffering, etc)
		    	            	} catch (Exception ex) {
		    	            		// Returning here skips listener setup and schedules no tick,
		    	            		// so polling ends while cannotPlay closes the activity.
		    	            		cannotPlay();
		    	            		return;
		    	            	}

		    	            	mediaPlayer.setOnBufferingUpdateListener(player.this);		    	                        
		    	            	mediaPlayer.setOnCompletionListener(player.this);
		    	            	mediaPlayer.setOnPreparedListener(player.this);
		    	            	mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		    				}
		    				else {
		    					// The surface does not exist yet, so this checks again in 100 ms.
		    					handler.sendEmptyMessageDelayed(0, waitTime);
		    				}
		    			}
		    			else {
		    				if(!downloadStarted) {
		    					downloadStarted = true;
		    					cancelled = false;
		    					// Runs on this worker thread and blocks it until the URL is
		    					// resolved.
		    					videoUnit.resolveUrl();
		    					
		    					if(videoUnit.sourceType == 1 || videoUnit.sourceType == 3) { //played directly, no download
		    						videoPath = videoUnit.resolvedUrl;		    						
		    					}
		    					else {
		    						// downloadVideo copies on its own thread, so this returns at
		    						// once and stage moves to 2.
		    						downloadVideo(videoUnit.resolvedUrl);
		    					}
		    					stage = 2;
		    					handler.sendEmptyMessageDelayed(0, waitTime);
		    				}
		    				else {
		    					if(videoUnit.sourceType != 1 && videoUnit.sourceType != 3) { //only downloaded videos report progress
		    						// Playback starts from the partial file at 10%: a
		    						// 5,000,000-byte file reaches it after 500,000 bytes. With an
		    						// unknown length, fileSize is 1, so the first 128-byte read
		    						// gives 12800 and playback starts at once.
		    						if(downloadPercent>=10) {
		    							videoPath = utils.xDownloaderDir+"temp.mp4";
		    						}
		    						if(progressDialog.isShowing()) {
		    							runOnUiThread(new Runnable() { public void run() {
		    								progressDialog.setMessage(getString(R.string.Buffering)+" "+downloadPercent+"%");
		    							}});
		    						}
		    						else{
		    							// The dialog is no longer showing, so the copy loop is
		    							// stopped and whatever temp.mp4 already holds is played.
		    							cancelled = true;
		    							videoPath = utils.xDownloaderDir+"temp.mp4";
		    						}
		    					}
		    					handler.sendEmptyMessageDelayed(0, waitTime);
		    				}
		    			}						
						}
		    		}).start();
    			}
    		}
        };
       
        
        // showDialog runs onCreateDialog, which assigns progressDialog, so it must come before the
        // first message is handled.
        showDialog(DIALOG_LOADING);
    	progressDialog.setProgress(0);
		handler.sendEmptyMessage(0);
    }
    
	/**
	 * Failures are swallowed so that a missing or undeletable temp file never stops a download.
	 */
	public static void deleteTempFile(){
		try {
			utils.deleteFile(utils.xDownloaderDir+"temp.mp4");
		} catch (Exception e) {
		}
	}
    
    /**
     * Copies the URL to temp.mp4 on its own thread. A non-network URL starts no copy and closes
     * the player, as does a failed copy before playback could start.
     */
    public void downloadVideo(final String url) {
    	new Thread( new Runnable() { public void run() {
    		int count, totalDownloadedSize, fileSize;
    		byte buffer[] = new byte[128];
    		downloadPercent = 0; 
    		
      	    if (URLUtil.isNetworkUrl(url)) {
	    	    URL u;	 											
				try {
					u = new URL(url);
					URLConnection c = u.openConnection(); 
					c.connect(); 
					InputStream inputStream = c.getInputStream();

					if (inputStream == null) {
					    throw new RuntimeException("stream is null");
					}
				 
					
					fileSize = c.getContentLength();
					// getContentLength gives -1 when the length is unknown; clamping to 1 avoids
					// dividing by zero in the percent formula.
					if(fileSize <= 0) fileSize = 1;
					totalDownloadedSize = 0;

					// The previous temp.mp4 is removed first, and cancelled is reset so that an
					// earlier stop does not end this copy.
					deleteTempFile();
					cancelled = false;
					BufferedOutputStream fo = new BufferedOutputStream(new FileOutputStream(utils.xDownloaderDir+"temp.mp4"));
					
					// cancelled is checked before each 128-byte read, so finish, onDestroy or a
					// dismissed dialog stops the copy within one chunk.
					while ((!cancelled) && (count = inputStream.read(buffer)) > 0) {
					    fo.write(buffer, 0, count);
					    totalDownloadedSize += count;
					    downloadPercent = Math.round((float)totalDownloadedSize/fileSize*100.0F);				    
					}
					
					inputStream.close();
					fo.close();
				} catch (IOException e) {				
					// Once videoPath is set, a failed read is ignored and playback continues from
					// the partial file.
					if(videoPath.length() == 0) cannotPlay();
				}			
			}
      	    else cannotPlay();
    		}
    	}).start();
    }

    

	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Log.d(logTag,"onBufferingUpdate percent:"+percent);
		bufferPercent = percent;
		// Called by MediaPlayer while it buffers a stream; it updates the same static dialog the
		// handler writes to.
		progressDialog.setMessage(getString(R.string.Buffering)+" "+bufferPercent+"%");
	}


	public void onCompletion(MediaPlayer mp) {
		// finish also sets cancelled, so any running copy stops when playback ends.
		finish();
		Log.d(logTag, "onCompletion called");		
	}
	
	public void onPrepared(MediaPlayer mp) {
		Log.d(logTag, "onPrepared called");
		videoWidth = mediaPlayer.getVideoWidth();
		videoHeight = mediaPlayer.getVideoHeight();
	    // If either dimension is zero, the dialog stays up and playback is not started here.
	    if (videoWidth != 0 && videoHeight != 0) {
	        if (videoWidth > 480){
            	videoWidth = 480;
        	}
	        progressDialog.dismiss();
			mediaPlayer.start();
	    }
		
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(logTag, "surfaceChanged called");		
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(logTag, "surfaceDestroyed called");		
	}

	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(logTag, "surfaceCreated called");
		
		// The worker thread waits for this flag before calling setDisplay with surfaceHolder.
		surfaceReady = true;
	}
        
    
    
    protected void onDestroy()
    {
    	super.onDestroy();
    	try {
	    	// The download loop is flagged before the player is released, and any exception from
	    	// release is ignored.
	    	cancelled = true;
	    	if (mediaPlayer != null) {
	    		mediaPlayer.release();
	    		mediaPlayer = null;
	    	}
    	}
    	catch (Exception ex) {
    		
    	}
    }
    
	/**
	 * cancelled is set before stop(), so the download thread is flagged even if stop() throws,
	 * and the activity closes either way.
	 */
	public void finish()
	{
		try {
			cancelled = true;
			mediaPlayer.stop();
		}
		catch (Exception ex) {
		}
		super.finish();
	}

	/**
	 * Tells the user that the video can't be played and closes the player, on the UI thread.
	 */
	void cannotPlay() {
		runOnUiThread(new Runnable() { public void run() {
			Toast.makeText(player.this, "Can't play this file!", Toast.LENGTH_LONG).show();
			finish();
		}});
	}

	
	/**
	 * These MediaPlayerControl methods return fixed values: no pause or seek support, and zero
	 * buffer, position, duration and audio session.
	 */
	public boolean canPause() {		
		return false;
	}

	public boolean canSeekBackward() {
		return false;
	}

	public boolean canSeekForward() {
		return false;
	}

	public int getBufferPercentage() {		
		return 0;
	}

	public int getCurrentPosition() {		
		return 0;
	}

	public int getDuration() {		
		return 0;
	}

	public boolean isPlaying() {
		return false;
	}

	public void pause() {		
	}

	public void seekTo(int pos) {		
	}

	public void start() {		
	}

	public int getAudioSessionId() {
		return 0;
	}

}

/*
 * Plays a video full screen on a black background in a VideoView with a MediaController. It plays
 * the "urltoview" intent extra when that is non-empty, and otherwise the filePath of the
 * DownloadTask passed as a Serializable extra.
 */
package com.galratix.xvideodownloader;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

public class playerstatic extends Activity {

	private DownloadTask videoUnit;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {        
    	super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams. FLAG_FULLSCREEN);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        setContentView(R.layout.playerstaticxml);
                 
        VideoView videoView = (VideoView)findViewById(R.id.surface_view);
        MediaController mediaController = new MediaController(this);
        videoView.setMediaController(mediaController);
                       
        String url = "";
        try {
    		// Exceptions from reading either extra are ignored, leaving url at its empty default.
    		videoUnit = (DownloadTask) getIntent().getSerializableExtra("com.galratix.xvideodownloader.VideoUint");
            url = getIntent().getStringExtra("urltoview");
        }
        catch(Exception ex) {           	
        }

        // An empty URL means a local file is played, so videoUnit must have been passed.
        if(url.length() == 0) {
        	videoView.setVideoURI(Uri.parse(videoUnit.filePath));
        }
        else {
        	videoView.setVideoURI(Uri.parse(url));
        }
                         
        videoView.requestFocus();
        // VideoView records the start request and begins playback once the media is prepared.
        videoView.start();         
    }    
}

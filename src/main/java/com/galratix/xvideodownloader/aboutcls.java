/*
 * Activity that shows the about screen and offers two actions that take a View parameter.
 * sendReport opens a chooser for a plain-text send intent with a fixed recipient and subject,
 * attaching the log file under utils.xDownloaderDir when that file exists. deleteLog removes the
 * same file.
 */
package com.galratix.xvideodownloader;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.io.File;

public class aboutcls extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.about);
    }

	public void sendReport(View view) {
    	Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
        intent.putExtra(Intent.EXTRA_SUBJECT, "XDownloader Log");
        intent.putExtra(Intent.EXTRA_TEXT, "See log in attachment");
        
        String logpath = utils.xDownloaderDir + "youtube.log";
        File logfile = new File(logpath);
        if(logfile.exists())
        	intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + logpath));
        try {
            // The chooser lets the user pick a sending app. If no activity can handle the intent,
            // the exception is logged and nothing else happens.
            startActivity(Intent.createChooser(intent, "Send mail..."));
        } 
        catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
	}
	
	public void deleteLog(View view) {
		try
		{
	        File logfile = new File(utils.xDownloaderDir + "youtube.log");
	        // The toast appears only when a log file was present.
	        if(logfile.exists()) {
	        	logfile.delete();
	        	Toast.makeText(this, "Log file deleted", Toast.LENGTH_LONG).show();
	        }
		} 
        catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
	}
}

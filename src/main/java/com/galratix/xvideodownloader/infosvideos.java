/*
 * Shows the details of one search result in a dialog over its own layout. onCreate reads the
 * DownloadTask passed in the intent and then asks for dialog 2. onCreateDialog builds that dialog
 * from the task's duration, views, description, date, thumbnail and title. Close finishes the
 * activity. Preview opens the player with the same task only for sourceType 0 and otherwise shows
 * a message, finishing the activity either way.
 */
package com.galratix.xvideodownloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class infosvideos extends Activity {
	
	/**
	 * Assigned in onCreate before the dialog is requested. onCreateDialog reads it, so that order
	 * is required.
	 */
	private DownloadTask video;
	
	@Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Only id 2 builds a dialog; any other id returns null.
        switch (id) {
            case 2:
            	
            	// custom the dialog description 
            	
            	LayoutInflater factory = LayoutInflater.from(this);
            	// Inflated with no parent because the view becomes the dialog's content through
            	// setView.
            	final View view = factory.inflate(R.layout.dialoginfo, null);            	
            	
            	TextView Duration = (TextView) view.findViewById(R.id.txtDuration);
            	Duration.setText( this.getString(R.string.duration) + " " + video.getDuration());
            	
            	TextView Views = (TextView) view.findViewById(R.id.txtViews);
            	Views.setText( this.getString(R.string.views) + " " + video.getViews());
            	
            	TextView Description = (TextView) view.findViewById(R.id.txtDescription);
            	Description.setText( this.getString(R.string.description) + " " + video.getDescription());
            	
            	TextView Date = (TextView) view.findViewById(R.id.txtDate);
            	Date.setText( this.getString(R.string.added) + " " + video.getDate());
            	
            	ImageView Thumbs = (ImageView) view.findViewById(R.id.previewThumbs);
            	
            	// The task's thumbnail URL is passed to the shared loader to fill the preview
            	// image.
            	ImageLoader imageLoader = ImageLoader.getInstance();
            	imageLoader.load(Thumbs, video.getThumbnail(), false);
            	
            	
                dialog = new AlertDialog.Builder(infosvideos.this)
                .setIcon(R.drawable.info)
                .setTitle( video.getTitle() )
                .setView(view)
                .setPositiveButton( this.getString(R.string.CloseBtn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {                                            
                       finish();
                    }
                })
                .setNegativeButton( this.getString( R.string.PreviewBtn ), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        
                        // sourceType 0 is the value searchYoutube assigns, so only those results
                        // reach the player.
                        if( video.sourceType == 0 ) // only youtube compatible
                        {
                        	Intent intent = new Intent(infosvideos.this, player.class);
                        	
                    		// Passed on under the same key this activity read it from.
                    		intent.putExtra("com.galratix.xvideodownloader.VideoUint", video);    		

                    		startActivity(intent);
                    		
                    		// Finishing after starting the player removes this screen from the
                    		// back stack.
                    		finish();
                        
                        } else 
                        { // no compatible
                	        Toast.makeText( infosvideos.this, infosvideos.this.getString( R.string.MsgPreviewCompat ), Toast.LENGTH_LONG).show();
                	        finish();
                        }                       
                        
                    }
                    
                })
                
                
                .create();
                break;
            default:
                break;
        }
        return dialog;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infoslayout);
		
		video = (DownloadTask) getIntent().getSerializableExtra("com.galratix.xvideodownloader.VideoUint");
		
		// The managed dialog API calls onCreateDialog with this id the first time it is shown.
		showDialog(2); // force the dialog
	}
	
}

/*
 * Shows the folders layout as an activity and does nothing else.
 */
package com.galratix.xvideodownloader;

import android.app.Activity;
import android.os.Bundle;

public class folders extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folders);			
		
	}
}

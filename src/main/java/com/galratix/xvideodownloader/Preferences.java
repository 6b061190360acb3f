/*
 * Shows the settings screen built from the preferences XML resource; super.onCreate must run
 * before the preference tree is added.
 */
package com.galratix.xvideodownloader;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen: the xvideosSort order and the checkUpdate switch that the other classes read.
 */
public class Preferences extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}

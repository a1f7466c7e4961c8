/*
 * Shows a settings screen built from the prefs XML resource, with the screen held in portrait
 * orientation.
 */
package com.dalvolix.com.dalvolix.rerewards;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceActivity;

public class PrefsActivity extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The preference entries come only from the prefs XML resource.
		addPreferencesFromResource(R.xml.prefs);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  //set to portrait only
	}
}

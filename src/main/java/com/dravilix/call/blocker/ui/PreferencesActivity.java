/*
 * Shows the preference screen defined in R.xml.preferences, whose checkboxes write straight to the
 * default shared preferences.
 */
package com.dravilix.call.blocker.ui;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.dravilix.call.blocker.R;

/**
 * Blocking on/off, notifications on/off and blocking of unknown callers, kept in the default
 * shared preferences that IncomingCallReceiver reads.
 */
public class PreferencesActivity extends SherlockPreferenceActivity {

	/**
	 * addPreferencesFromResource is deprecated on PreferenceActivity, hence the suppression.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}

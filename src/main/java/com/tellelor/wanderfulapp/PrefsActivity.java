/*
 * Shows the settings checkboxes from the prefs resource and stores them in a named preferences
 * file; the name is set before inflating so the checkboxes bind to it.
 */
package com.tellelor.wanderfulapp;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class PrefsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// LBActivity reads the checkboxes back from this file
		getPreferenceManager().setSharedPreferencesName("com.tellelor.Sampler_preferences");
		addPreferencesFromResource(R.layout.prefs);
	}
}

package edu.pelralio.mcw.smartme.Settings;

import android.os.Bundle;

import edu.pelralio.mcw.smartme.BaseActivity;

/**
 * Hosts SettingsFragment. It is a framework PreferenceFragment, so it goes through
 * getFragmentManager() and fills the whole content area.
 */
public class SettingsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new SettingsFragment())
				.commit();
	}
}

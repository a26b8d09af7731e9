/*
 * Shows the preference screen from R.xml.preference and keeps two summaries current: the folder
 * name's text and the quality list's chosen entry label. The change listener is added in onResume
 * and removed in onPause, so the summaries refresh only while the screen is in the foreground.
 */
package com.gmail.snowboylab.photohacker;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

public class MyPreferenceActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	public final static String FOLDER_NAME = "FOLDER_NAME";
	public final static String QUALITY = "QUALITY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference);
		setValue();
	}

	private void setValue(){
		// The XML must declare these keys as an EditTextPreference and a ListPreference, or the
		// casts fail.
		EditTextPreference et_preference = (EditTextPreference) getPreferenceScreen().findPreference(FOLDER_NAME);
		et_preference.setSummary(et_preference.getText());
		ListPreference ls_preference = (ListPreference) getPreferenceScreen().findPreference(QUALITY);
		ls_preference.setSummary(ls_preference.getEntry());
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key) {
		setValue();
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
}

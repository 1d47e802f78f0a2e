/*
 * Settings screen built on the framework PreferenceActivity. It inflates the preferences resource
 * and passes the relevant Preference objects to a PreferenceHelper that handles them. It applies
 * the dark theme when that preference is on, reports a screen view on each resume, and disposes
 * the helper when destroyed.
 */
package com.calvovia.fireader;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.calvovia.fireader.classes.FishkiEngine;
import com.calvovia.fireader.classes.PrefManager;
import com.calvovia.fireader.classes.PreferenceHelper;
import com.calvovia.fireader.classes.RuntimeVars;
import com.calvovia.fireader.classes.Utils;

@SuppressWarnings("deprecation")
public class PreHoneycombSettingsActivity extends PreferenceActivity {

	private PreferenceHelper mPreferenceHelper;
	private Tracker mTracker;
	
	private void trackScreen(String screenName) {
		mTracker.setScreenName(screenName);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		PrefManager prefManager = new PrefManager(this);
		// Runtime settings are loaded before the theme check. The theme is set before
		// super.onCreate and before the preferences are inflated, so the screen is built with it.
		RuntimeVars.init(this, prefManager);
		
		if (RuntimeVars.USE_DARK_THEME) {
			setTheme(R.style.Theme_Fishki_Dark);
		}
		  
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.preferences);
		
		FishkiEngine engine = Utils.getEngine(this, prefManager);
		
		Preference prefCacheSize = findPreference(getResources().getString(R.string.pref_cache_size));
		Preference prefClearImageCache = findPreference("clear_cache");
		Preference prefClearHistory = findPreference("clear_history");
		Preference prefAutoUpdate = findPreference(getResources().getString(R.string.pref_articles_auto_update));
		Preference prefAutoLoadImages = findPreference(getResources().getString(R.string.pref_auto_load_images));
		Preference prefFontSize = findPreference(getResources().getString(R.string.pref_font_size));
		Preference prefUseDarkTheme = findPreference(getResources().getString(R.string.pref_use_dark_theme));
		
		// The helper receives the engine and each looked-up preference, and is released in
		// onDestroy.
		mPreferenceHelper = new PreferenceHelper(this, engine, prefCacheSize, prefClearImageCache, prefClearHistory, prefAutoUpdate, prefAutoLoadImages, prefFontSize, prefUseDarkTheme);
		
		// The tracker is fetched here, before onResume, where trackScreen uses it.
		mTracker = ((FiReaderApplication)getApplication()).getDefaultTracker();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if(mPreferenceHelper != null)
			mPreferenceHelper.dispose();
		
		mPreferenceHelper = null;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result = true;
		
		switch(item.getItemId()){
			// The Up button in the action bar closes the screen.
			case android.R.id.home:{
				finish();
				break;
			}
			default:
				result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		trackScreen("Settings");
	}
}

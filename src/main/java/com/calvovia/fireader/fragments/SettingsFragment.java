/*
 * Shows the app's preference screen from R.xml.preferences and passes the activity, the engine and
 * the individual preferences to a PreferenceHelper that handles them. The engine comes from the
 * host activity, which must implement EngineContainer; onAttach throws otherwise. Results of
 * confirmation dialogs are forwarded to the helper while it exists, and the helper is disposed in
 * onDestroy.
 */
package com.calvovia.fireader.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvovia.fireader.R;
import com.calvovia.fireader.classes.FishkiEngine;
import com.calvovia.fireader.classes.PreferenceHelper;
import com.calvovia.fireader.interfaces.EngineContainer;
import com.calvovia.fireader.interfaces.OnConfirmDialogListener;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SettingsFragment extends PreferenceFragment implements OnConfirmDialogListener
{
	private PreferenceHelper mPreferenceHelper;

	private EngineContainer mContainer;

	/**
	 * Valid only after onAttach has set mContainer; it is null before that.
	 */
	public FishkiEngine getEngine()
	{
		return mContainer.getEngine();
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			mContainer = (EngineContainer) activity;
		}
		catch (ClassCastException e)
		{
			// Rethrown with a message that names the activity and the interface it lacks.
			throw new ClassCastException(activity.toString() + " must implement " + EngineContainer.class.getSimpleName());
		}
	}

	@Override
	public void onConfirmDialog(int reason)
	{
		// A result that arrives before the view is created, or after onDestroy, is dropped.
		if (mPreferenceHelper != null)
			mPreferenceHelper.onConfirmDialog(reason);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View v = super.onCreateView(inflater, container, savedInstanceState);

		// Two preferences are looked up by literal keys and the rest by keys from string
		// resources; findPreference returns null for a key that is absent from the XML.
		final Preference prefCacheSize = findPreference(getResources().getString(R.string.pref_cache_size));
		final Preference prefClearCache = findPreference("clear_cache");
		final Preference prefClearHistory = findPreference("clear_history");
		final Preference prefAutoUpdate = findPreference(getResources().getString(R.string.pref_articles_auto_update));
		final Preference prefAutoLoadImages = findPreference(getResources().getString(R.string.pref_auto_load_images));
		final Preference prefFontSize = findPreference(getResources().getString(R.string.pref_font_size));
		final Preference prefUseDarkTheme = findPreference(getResources().getString(R.string.pref_use_dark_theme));

		mPreferenceHelper = new PreferenceHelper(
				getActivity(),
				getEngine(),
				prefCacheSize,
				prefClearCache,
				prefClearHistory,
				prefAutoUpdate,
				prefAutoLoadImages,
				prefFontSize,
				prefUseDarkTheme
		);

		return v;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (mPreferenceHelper != null)
			mPreferenceHelper.dispose();
		// Cleared so that a confirmation arriving after destruction does nothing.
		mPreferenceHelper = null;
	}
}

/*
 * Runs the settings screen's behaviour for both settings screens. The constructor wires itself as
 * change listener on the list preferences and as click listener on the two clear items, and it
 * sets the first summaries and enabled states. Later changes go through onPreferenceChange, and
 * the clear actions end in onConfirmDialog, either directly or after ConfirmDialog. dispose must
 * be called when the screen goes away: it unhooks every listener, cancels the pending summary task
 * and drops all references.
 */
package com.calvovia.fireader.classes;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.app.FragmentActivity;

import com.calvovia.fireader.R;
import com.calvovia.fireader.dialogs.ConfirmDialog;
import com.calvovia.fireader.interfaces.Disposable;
import com.calvovia.fireader.interfaces.OnConfirmDialogListener;

/**
 * The settings screen's logic, shared by SettingsFragment and PreHoneycombSettingsActivity. It
 * keeps the list preference summaries on their current values (the cache size also shows the
 * space in use), enables the cache-dependent preferences only while the cache is on, the dark
 * theme only with ads removed, and runs the clear cache / clear history items. Any preference
 * may be null.
 */
public class PreferenceHelper implements OnConfirmDialogListener, Disposable,
    Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

  // Unit symbols for Utils.getSizeText.
  private static final String B = "B";
  private static final String KB = "KB";
  private static final String MB = "MB";
  private static final String GB = "GB";

  private Activity mActivity;
  private FishkiEngine mEngine;
  private Preference mPrefCacheSize;
  private Preference mPrefClearCache;
  private Preference mPrefClearHistory;
  private Preference mPrefAutoUpdate;
  private Preference mPrefAutoLoadImages;
  private Preference mPrefFontSize;
  private Preference mPrefUseDarkTheme;

  /**
   * At most one summary task is kept; each new request cancels the previous one, so an older,
   * slower result cannot overwrite a newer summary.
   */
  private AsyncTask<Void, Void, Long> mCacheSizeTask;

  public PreferenceHelper(Activity activity, FishkiEngine engine, Preference prefCacheSize,
      Preference prefClearCache, Preference prefClearHistory, Preference prefAutoUpdate,
      Preference prefAutoLoadImages, Preference prefFontSize, Preference prefUseDarkTheme) {
    mActivity = activity;
    mEngine = engine;
    mPrefCacheSize = prefCacheSize;
    mPrefClearCache = prefClearCache;
    mPrefClearHistory = prefClearHistory;
    mPrefAutoUpdate = prefAutoUpdate;
    mPrefAutoLoadImages = prefAutoLoadImages;
    mPrefFontSize = prefFontSize;
    mPrefUseDarkTheme = prefUseDarkTheme;

    if (mPrefCacheSize != null) {
      mPrefCacheSize.setOnPreferenceChangeListener(this);
      // The cache size, auto-load images and font size preferences are cast to ListPreference, so
      // they must be list preferences in the XML.
      String value = ((ListPreference) mPrefCacheSize).getValue();
      setCacheEnabled(value);
      // The running cache's limit; a change made here reaches it when the screen closes.
      updateCacheSizeSummary(((ListPreference) mPrefCacheSize).getEntry(),
          RuntimeVars.CACHE_MANAGER.getSize());
    }
    if (mPrefAutoLoadImages != null) {
      mPrefAutoLoadImages.setOnPreferenceChangeListener(this);
      mPrefAutoLoadImages.setSummary(((ListPreference) mPrefAutoLoadImages).getEntry());
    }
    if (mPrefFontSize != null) {
      mPrefFontSize.setOnPreferenceChangeListener(this);
      mPrefFontSize.setSummary(((ListPreference) mPrefFontSize).getEntry());
    }
    if (mPrefUseDarkTheme != null) {
      // The dark theme applies only with ads removed (RuntimeVars.init).
      mPrefUseDarkTheme.setEnabled(new PrefManager(activity).getAdsRemoved());
    }
    if (mPrefClearCache != null) {
      mPrefClearCache.setOnPreferenceClickListener(this);
    }
    if (mPrefClearHistory != null) {
      mPrefClearHistory.setOnPreferenceClickListener(this);
    }
  }

  /** The entry shown for a list preference value, or null for an unknown value. */
  private static CharSequence getEntry(Preference preference, Object value) {
    ListPreference listPreference = (ListPreference) preference;
    int index = listPreference.findIndexOfValue((String) value);
    // findIndexOfValue gives -1 for a value not among the entry values, which ends up as a null
    // summary.
    return index >= 0 ? listPreference.getEntries()[index] : null;
  }

  private static long parseCacheSize(String value) {
    try {
      // Converts the stored KB value to bytes, for example "51200" becomes 52428800. A value that
      // is not a number counts as 0, which is cache off.
      return Long.parseLong(value) * 1024;
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  /** Auto-update and image pre-loading work only through the cache (size in KB, 0 = off). */
  private void setCacheEnabled(String cacheSize) {
    boolean enabled = parseCacheSize(cacheSize) > 0;
    if (mPrefAutoUpdate != null) mPrefAutoUpdate.setEnabled(enabled);
    if (mPrefAutoLoadImages != null) mPrefAutoLoadImages.setEnabled(enabled);
  }

  /**
   * With the cache off the summary is the chosen entry; otherwise "used / limit", e.g.
   * "12 MB / 50 MB". The used size is read off the main thread.
   */
  private void updateCacheSizeSummary(CharSequence entry, final long limit) {
    // cancel(false) does not interrupt a size calculation that is already running; it only stops
    // its result from being shown.
    if (mCacheSizeTask != null) mCacheSizeTask.cancel(false);
    mCacheSizeTask = null;
    if (limit <= 0) {
      mPrefCacheSize.setSummary(entry);
      return;
    }
    mCacheSizeTask = new AsyncTask<Void, Void, Long>() {
      @Override
      protected Long doInBackground(Void... params) {
        return RuntimeVars.CACHE_MANAGER.getCurrentSize();
      }

      @Override
      protected void onPostExecute(Long used) {
        // mPrefCacheSize is null once dispose has run, and the task may finish after that.
        if (isCancelled() || mPrefCacheSize == null) return;
        mPrefCacheSize.setSummary(Utils.getSizeText(used, B, KB, MB, GB) + " / "
            + Utils.getSizeText(limit, B, KB, MB, GB));
      }
    };
    mCacheSizeTask.execute();
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    // The listener runs before the new value is saved, so the summary and enabled state are built
    // from newValue, not from the preference's current value.
    if (preference == mPrefCacheSize) {
      setCacheEnabled((String) newValue);
      updateCacheSizeSummary(getEntry(preference, newValue), parseCacheSize((String) newValue));
    } else {
      preference.setSummary(getEntry(preference, newValue));
    }
    // Returning true lets the new value be saved.
    return true;
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    // Only the two clear items have this listener, so any preference other than clear cache means
    // clear history.
    int reason = preference == mPrefClearCache ? Vars.CLEAR_CACHE : Vars.CLEAR_HISTORY;
    if (mActivity instanceof FragmentActivity) {
      // The answer comes back through the activity (SettingsActivity -> SettingsFragment).
      ConfirmDialog dialog = new ConfirmDialog();
      Bundle args = new Bundle();
      args.putInt(Vars.REQUEST_CODE, reason);
      args.putString(Vars.DIALOG_MESSAGE, String.valueOf(preference.getTitle()));
      args.putString(Vars.DIALOG_OK, mActivity.getString(R.string.clear));
      args.putString(Vars.DIALOG_CANCEL, mActivity.getString(R.string.cancel));
      dialog.setArguments(args);
      dialog.show(((FragmentActivity) mActivity).getSupportFragmentManager(), null);
    } else {
      // The pre-Honeycomb screen has no ConfirmDialog host.
      onConfirmDialog(reason);
    }
    return true;
  }

  @Override
  public void onConfirmDialog(int reason) {
    switch (reason) {
      case Vars.CLEAR_CACHE:
        // Glide's disk cache may be cleared only off the main thread.
        new AsyncTask<Void, Void, Void>() {
          @Override
          protected Void doInBackground(Void... params) {
            RuntimeVars.CACHE_MANAGER.clear();
            return null;
          }

          @Override
          protected void onPostExecute(Void result) {
            if (mPrefCacheSize == null) return;
            ListPreference listPreference = (ListPreference) mPrefCacheSize;
            // After clearing, the summary is rebuilt from the saved value, showing the now smaller
            // used size against the same limit.
            updateCacheSizeSummary(listPreference.getEntry(),
                parseCacheSize(listPreference.getValue()));
          }
        }.execute();
        break;
      case Vars.CLEAR_HISTORY:
        mEngine.clearVisited();
        break;
    }
  }

  @Override
  public void dispose() {
    // A running clear still finishes; only the summary update after it is dropped.
    if (mCacheSizeTask != null) mCacheSizeTask.cancel(false);
    mCacheSizeTask = null;
    // Only these three had a change listener set in the constructor.
    Preference[] preferences = {mPrefCacheSize, mPrefAutoLoadImages, mPrefFontSize};
    for (Preference preference : preferences) {
      if (preference != null) preference.setOnPreferenceChangeListener(null);
    }
    if (mPrefClearCache != null) mPrefClearCache.setOnPreferenceClickListener(null);
    if (mPrefClearHistory != null) mPrefClearHistory.setOnPreferenceClickListener(null);
    mActivity = null;
    mEngine = null;
    mPrefCacheSize = null;
    mPrefClearCache = null;
    mPrefClearHistory = null;
    mPrefAutoUpdate = null;
    mPrefAutoLoadImages = null;
    mPrefFontSize = null;
    mPrefUseDarkTheme = null;
  }
}

/*
 * Wraps the default SharedPreferences with typed getters and setters. Settings-screen keys come
 * from string resources, so code and preferences XML share one name, while app-state keys come
 * from Vars. Enums are stored as their constant names, and every write uses apply(), which updates
 * memory at once and saves to disk in the background.
 */
package com.calvovia.fireader.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.calvovia.fireader.R;

import java.util.Date;

/**
 * Reads and writes the app's settings in the default SharedPreferences, the same store the
 * settings screen (R.xml.preferences) writes to. List preferences are stored as strings; a
 * missing or unknown stored value gives the default.
 */
public class PrefManager {

  public enum SiteVersion { Unknown, Russian, English }

  /** Names are the entry values of the font size preference. */
  public enum FontSize { Small, Normal, Big, Huge, Great }

  /** Names are the entry values of the auto-load images preference. */
  public enum AutoLoadImages { Always, OverWiFi, Never }

  private static final String PREF_SITE_VERSION = "prefSiteVersion";

  private static final int DEFAULT_CACHE_SIZE = 51200; // KB
  /** Screens at least this wide (in dp) show two article columns by default. */
  private static final int TWO_COLUMNS_MIN_WIDTH_DP = 600;

  private Context mContext;
  private SharedPreferences mPrefs;

  public PrefManager(Context context) {
    mContext = context;
    mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
  }

  /**
   * Looks up the key string of a settings-screen preference, the same string the preferences XML
   * uses for that entry.
   */
  private String key(int resId) {
    return mContext.getString(resId);
  }

  /**
   * Enum.valueOf matches the exact constant name, so "OverWiFi" gives OverWiFi while "overwifi" or
   * an absent key gives defValue.
   */
  private <T extends Enum<T>> T getEnum(String key, Class<T> type, T defValue) {
    String value = mPrefs.getString(key, null);
    if (value == null) return defValue;
    try {
      return Enum.valueOf(type, value);
    } catch (IllegalArgumentException e) {
      return defValue;
    }
  }

  private void putBoolean(String key, boolean value) {
    mPrefs.edit().putBoolean(key, value).apply();
  }

  private void putInt(String key, int value) {
    mPrefs.edit().putInt(key, value).apply();
  }

  // ========== User ========== //

  /**
   * Never null; id and login are "" when signed out. The password is read only when asked for
   * (then "" if none), otherwise it is null.
   */
  public UserLogin getUserLogin(boolean withPassword) {
    UserLogin user = new UserLogin();
    user.id = mPrefs.getString(Vars.USER_ID, "");
    user.login = mPrefs.getString(Vars.USER_LOGIN, "");
    // Only reads the password when the caller asks for it, so most callers never hold it.
    user.password = withPassword ? mPrefs.getString(Vars.USER_PASSWORD, "") : null;
    return user;
  }

  public void setUserLogin(UserLogin user) {
    // A null field removes its key, because putString with null is equivalent to remove.
    mPrefs.edit()
        .putString(Vars.USER_ID, user.id)
        .putString(Vars.USER_LOGIN, user.login)
        .putString(Vars.USER_PASSWORD, user.password)
        .apply();
  }

  public void clearUserLogin() {
    mPrefs.edit()
        .remove(Vars.USER_ID)
        .remove(Vars.USER_LOGIN)
        .remove(Vars.USER_PASSWORD)
        .apply();
  }

  // ========== App state ========== //

  public SiteVersion getSiteVersion() {
    return getEnum(PREF_SITE_VERSION, SiteVersion.class, SiteVersion.Unknown);
  }

  public void setSiteVersion(SiteVersion siteVersion) {
    // Stored by constant name, so renaming a SiteVersion constant makes an older stored value read
    // back as Unknown.
    mPrefs.edit().putString(PREF_SITE_VERSION, siteVersion.name()).apply();
  }

  public boolean getWelcomeShowed() {
    return mPrefs.getBoolean(Vars.PREF_WELCOME_SHOWED, false);
  }

  public void setWelcomeShowed(boolean value) {
    putBoolean(Vars.PREF_WELCOME_SHOWED, value);
  }

  public boolean getNavDrawerShowed() {
    return mPrefs.getBoolean(Vars.PREF_NAV_DRAWER_SHOWED, false);
  }

  public void setNavDrawerShowed(boolean value) {
    putBoolean(Vars.PREF_NAV_DRAWER_SHOWED, value);
  }

  public boolean getAdsRemoved() {
    return mPrefs.getBoolean(Vars.PREF_ADS_REMOVED, false);
  }

  public void setAdsRemoved(boolean value) {
    putBoolean(Vars.PREF_ADS_REMOVED, value);
  }

  public boolean getSectionShowed(String name) {
    // One flag per section: the section name is formatted into the Vars pattern to make its own
    // key.
    return mPrefs.getBoolean(String.format(Vars.PREF_SECTION_SHOWED, name), false);
  }

  public void setSectionShowed(String name, boolean value) {
    putBoolean(String.format(Vars.PREF_SECTION_SHOWED, name), value);
  }

  /** The stored column count, or the device default when none is stored. */
  public int getArticleListColumns() {
    return mPrefs.getInt(Vars.PREF_ARTICLE_LIST_COLUMNS, getArticleListColumnsDefault());
  }

  /** Two columns when the screen is at least 600dp wide (tablets, landscape), else one. */
  public int getArticleListColumnsDefault() {
    DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
    // The division is done in floats, converting pixels to dp; for example 1080 px at density 3 is
    // 360 dp, giving 1, and 1600 px at density 2 is 800 dp, giving 2.
    return metrics.widthPixels / metrics.density >= TWO_COLUMNS_MIN_WIDTH_DP ? 2 : 1;
  }

  /** Switches between one column and the device default, stores and returns the new count. */
  public int changeArticleListColumns() {
    // On a device whose default is 1 the count stays 1, so the toggle has no visible effect there.
    int columns = getArticleListColumns() == 1 ? getArticleListColumnsDefault() : 1;
    putInt(Vars.PREF_ARTICLE_LIST_COLUMNS, columns);
    return columns;
  }

  public int getRateShowedCount() {
    return mPrefs.getInt(Vars.RATE_SHOWED_COUNT, 0);
  }

  public void setRateShowedCount(int value) {
    putInt(Vars.RATE_SHOWED_COUNT, value);
  }

  /** Never null: new Date(0) when the prompt was never shown. */
  public Date getRateLastShow() {
    return new Date(mPrefs.getLong(Vars.RATE_LAST_SHOW, 0L));
  }

  public void setRateLastShow(Date date) {
    mPrefs.edit().putLong(Vars.RATE_LAST_SHOW, date.getTime()).apply();
  }

  public boolean getRateDontShow() {
    return mPrefs.getBoolean(Vars.RATE_DONT_SHOW, false);
  }

  public void setRateDontShow(boolean value) {
    putBoolean(Vars.RATE_DONT_SHOW, value);
  }

  public int getNtfCanBeDisabledCount() {
    return mPrefs.getInt(Vars.NOTIFICATIONS_CAN_BE_DISABLED_SHOWED_COUNT, 0);
  }

  public void setNtfCanBeDisabledCount(int value) {
    putInt(Vars.NOTIFICATIONS_CAN_BE_DISABLED_SHOWED_COUNT, value);
  }

  public int getLastEngineVersion() {
    return mPrefs.getInt(Vars.LAST_ENGINE_VERSION, 0);
  }

  public void setLastEngineVersion(int value) {
    putInt(Vars.LAST_ENGINE_VERSION, value);
  }

  // ========== Settings screen ========== //

  /** In KB; 0 means the cache is off. */
  public int getCacheSize() {
    try {
      // The list preference stores its value as a string, so it is parsed here; "0" turns the
      // cache off and a value that is not a number falls back to the default.
      return Integer.parseInt(
          mPrefs.getString(key(R.string.pref_cache_size), String.valueOf(DEFAULT_CACHE_SIZE)));
    } catch (NumberFormatException e) {
      return DEFAULT_CACHE_SIZE;
    }
  }

  public boolean getArticlesAutoUpdate() {
    return mPrefs.getBoolean(key(R.string.pref_articles_auto_update), true);
  }

  public AutoLoadImages getAutoLoadImages() {
    return getEnum(key(R.string.pref_auto_load_images), AutoLoadImages.class,
        AutoLoadImages.OverWiFi);
  }

  public FontSize getFontSize() {
    return getEnum(key(R.string.pref_font_size), FontSize.class, FontSize.Normal);
  }

  /** Takes effect only with ads removed (RuntimeVars.init). */
  public boolean getUseDarkTheme() {
    return mPrefs.getBoolean(key(R.string.pref_use_dark_theme), false);
  }

  public boolean getShowNotifications() {
    return mPrefs.getBoolean(key(R.string.pref_show_notifications), true);
  }

  public boolean getConfirmExit() {
    return mPrefs.getBoolean(key(R.string.pref_confirm_exit), false);
  }

  public boolean getUseAnimation() {
    return mPrefs.getBoolean(key(R.string.pref_use_animation), true);
  }

  public boolean getAllowTextSelection() {
    return mPrefs.getBoolean(key(R.string.pref_allow_text_selection), false);
  }

  /** Girls articles are then not marked visited and the section keeps its badge. */
  public boolean getDoNotTrackGirls() {
    return mPrefs.getBoolean(Vars.PREF_DO_NOT_TRACK_GIRLS, false);
  }
}

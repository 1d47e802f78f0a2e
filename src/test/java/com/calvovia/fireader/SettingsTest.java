/*
 * Exercises the settings screen under Robolectric: opening it, changing preferences and carrying
 * them back to the main screen, and the two clear actions that need confirming. The helpers find
 * the preference fragment by its "contentFragment" tag on the framework fragment manager, look
 * preferences up by key and click them as the list row would. They also find the ConfirmDialog on
 * the support fragment manager and check its request code before returning its AlertDialog. Tests
 * that need cached or visited data first open an article through openArticle and wait for it to
 * load.
 */
package com.calvovia.fireader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.calvovia.fireader.classes.PrefManager;
import com.calvovia.fireader.classes.RuntimeVars;
import com.calvovia.fireader.classes.VisitedManager;
import com.calvovia.fireader.dialogs.ConfirmDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen (SettingsActivity, SettingsFragment, PreferenceHelper). */
public class SettingsTest extends AppTest {

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * This article name is used both to open the article and later to query the cache and the
   * visited list.
   */
  private static final String ARTICLE = "m.fishki.net/1001-first-article.html";

  /**
   * The settings content lives on the framework fragment manager, while the dialogs are looked up
   * on the support one.
   */
  private static PreferenceFragment screen(SettingsActivity settings) {
    return (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("contentFragment");
  }

  private Preference pref(SettingsActivity settings, int key) {
    return screen(settings).findPreference(app.getString(key));
  }

  /** Clicks a preference as its row on the screen does. */
  private static void click(SettingsActivity settings, Preference preference) {
    // performClick takes the owning PreferenceScreen so that the preference's own click handling
    // runs. idle() follows so that work queued by the click has run before the test looks for its
    // result.
    preference.performClick(screen(settings).getPreferenceScreen());
    idle();
  }

  /** The ConfirmDialog on screen, after checking its request code. */
  private static AlertDialog confirm(FragmentActivity activity, int requestCode) {
    // Returns the first ConfirmDialog attached. Its request code tells which action it confirms: 3
    // for clear cache, 4 for clear history and 8 for exit in the tests below.
    for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
      if (fragment instanceof ConfirmDialog) {
        assertEquals(requestCode, fragment.getArguments().getInt("requestCode"));
        return (AlertDialog) ((ConfirmDialog) fragment).getDialog();
      }
    }
    // Reaching this point means that no ConfirmDialog was attached to the activity.
    throw new AssertionError("no confirm dialog");
  }

  /** Clicks a preference and accepts the ConfirmDialog it opens. */
  private static void clickAndConfirm(SettingsActivity settings, String key, int requestCode) {
    click(settings, screen(settings).findPreference(key));
    // Only the positive button is pressed, and idle() afterwards lets the confirmed action run.
    confirm(settings, requestCode).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
  }

  private void openArticle() {
    Intent intent = new Intent(app, ArticleActivity.class);
    intent.putExtra("articleName", ARTICLE);
    ArticleActivity article = launch(ArticleActivity.class, intent).get();
    // Waiting for isLoaded makes sure the article has been fetched, which the cache and visited
    // checks rely on.
    waitUntil(() -> article.getArticle().isLoaded);
  }

  /** J59: the screen holds the seven preferences the helper drives, with their summaries and states. */
  @Test
  public void opensWithPreferenceSummaries() {
    chosen(PrefManager.SiteVersion.Russian);
    SettingsActivity settings = start(SettingsActivity.class);
    // These two keys are literal strings rather than resources, which matches how clickAndConfirm
    // looks them up.
    assertNotNull(screen(settings).findPreference("clear_cache"));
    assertNotNull(screen(settings).findPreference("clear_history"));
    assertEquals("Normal", pref(settings, R.string.pref_font_size).getSummary().toString());
    assertEquals("Over Wi-Fi only", pref(settings, R.string.pref_auto_load_images).getSummary().toString());
    assertTrue(pref(settings, R.string.pref_articles_auto_update).isEnabled());
    assertFalse(pref(settings, R.string.pref_use_dark_theme).isEnabled());
    Preference cache = pref(settings, R.string.pref_cache_size);
    // The cache summary fills in after the screen opens, so the test polls. The pattern accepts
    // any used size followed by the 50 MB limit, for example "0 B / 50 MB".
    waitUntil(() -> String.valueOf(cache.getSummary()).matches("\\d+ (B|KB|MB) / 50 MB"));
  }

  /** J60: a new font size and confirm-exit reach the main screen once the settings close. */
  @Test
  public void changedPreferencesReachMainScreen() {
    chosen(PrefManager.SiteVersion.Russian);
    MainActivity main = start(MainActivity.class);
    int normal = RuntimeVars.TEXT_SIZE_BODY1;
    shadowOf(main).clickMenuItem(R.id.action_settings);
    Intent opened = shadowOf(main).getNextStartedActivity();
    // Launching from the intent that MainActivity started keeps the pair linked, so the result
    // below answers that request.
    SettingsActivity settings = launch(SettingsActivity.class, opened).get();

    click(settings, pref(settings, R.string.pref_font_size));
    // Item 3 of the font size list is the one summarised as "Huge".
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
    idle();
    assertEquals("Huge", pref(settings, R.string.pref_font_size).getSummary().toString());
    // This click turns confirm-exit on, which is what makes Back ask for confirmation below.
    click(settings, pref(settings, R.string.pref_confirm_exit));
    settings.finish();
    // The result carries null data, so the changes can reach the main screen only through stored
    // state.
    shadowOf(main).receiveResult(opened, Activity.RESULT_CANCELED, null);
    idle();

    // Only the direction is checked: Huge must give a larger body text size than the value read
    // before.
    assertTrue(RuntimeVars.TEXT_SIZE_BODY1 > normal);
    main.onBackPressed();
    idle();
    // The exit confirmation shows with request code 8, and the activity keeps running while it is
    // up.
    assertTrue(confirm(main, 8).isShowing());
    assertFalse(main.isFinishing());
  }

  /** J61: Clear cache, once confirmed, empties the saved articles, keeps the preserved pages and shows 0 B used. */
  @Test
  public void clearCacheEmptiesCache() {
    chosen(PrefManager.SiteVersion.Russian);
    openArticle();
    waitUntil(() -> RuntimeVars.CACHE_MANAGER.has(ARTICLE, false));
    // Stored with the true flag, this entry stands for a preserved page that clear cache must
    // keep.
    RuntimeVars.CACHE_MANAGER.put("page", "preserved".getBytes(), true);
    SettingsActivity settings = start(SettingsActivity.class);
    Preference cache = pref(settings, R.string.pref_cache_size);
    // Polls for a non-zero summary, so that the clear below can be seen to change it.
    waitUntil(() -> String.valueOf(cache.getSummary()).matches("[1-9]\\d* (KB|MB) / 50 MB"));
    clickAndConfirm(settings, "clear_cache", 3);
    waitUntil(() -> "0 B / 50 MB".equals(String.valueOf(cache.getSummary())));
    assertFalse(RuntimeVars.CACHE_MANAGER.has(ARTICLE, false));
    assertTrue(RuntimeVars.CACHE_MANAGER.has("page", true));
  }

  /** J62: Clear history, once confirmed, forgets the articles read. */
  @Test
  public void clearHistoryForgetsVisited() {
    chosen(PrefManager.SiteVersion.Russian);
    openArticle();
    // The visit may be recorded after the load, so the test waits for it before opening the
    // settings.
    waitUntil(() -> new VisitedManager().contains(ARTICLE));
    SettingsActivity settings = start(SettingsActivity.class);
    clickAndConfirm(settings, "clear_history", 4);
    assertFalse(new VisitedManager().contains(ARTICLE));
  }
}

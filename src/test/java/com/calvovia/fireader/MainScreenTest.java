/*
 * Exercises the main screen end to end under Robolectric. It covers start and restore, the
 * navigation drawer, sections, rubrics and search, the account header, the menus, the rate and
 * exit prompts and the daily notification alarm. It also checks that settings values and the site
 * version reach PrefManager and the engine. Most tests choose a site version, start MainActivity
 * and wait until the visible texts contain an article title, because lists load asynchronously.
 * roundTripSettings replays the activity lifecycle around a settings change, so result handling
 * and resume run in the order the app meets them.
 */
package com.calvovia.fireader;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvovia.fireader.classes.FishkiEngine;
import com.calvovia.fireader.classes.NotificationService;
import com.calvovia.fireader.classes.PrefManager;
import com.calvovia.fireader.classes.RuntimeVars;
import com.calvovia.fireader.classes.UserLogin;
import com.calvovia.fireader.classes.Utils;
import com.calvovia.fireader.classes.Vars;
import com.calvovia.fireader.dialogs.ChooseSiteVersionDialog;
import com.calvovia.fireader.dialogs.ConfirmDialog;
import com.calvovia.fireader.dialogs.ProfileDialog;
import com.calvovia.fireader.dialogs.RateDialog;
import com.calvovia.fireader.dialogs.SignInDialog;
import com.calvovia.fireader.fragments.SearchWelcomeFragment;
import com.calvovia.fireader.parsers.HtmlFullParser;
import com.calvovia.fireader.parsers.HtmlMobileParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs of the main screen (JOBS.md §2): start, drawer, sections, search, account, menus, prompts. */
public class MainScreenTest extends AppTest {

  /**
   * One day in milliseconds: the repeat interval expected of the alarm, and the unit of the rate
   * prompt's date arithmetic.
   */
  private static final long DAY = AlarmManager.INTERVAL_DAY;

  private static String string(int id) {
    // Uses the application context, so strings can be read without an activity.
    return RuntimeEnvironment.getApplication().getString(id);
  }

  private static boolean drawerOpen(Activity activity) {
    // Settles the drawer first, so isDrawerOpen is not read while it is still sliding.
    settle(activity);
    return ((DrawerLayout) activity.findViewById(R.id.drawerLayout)).isDrawerOpen(Gravity.START);
  }

  /** Whether a visible text of the screen contains this text. */
  private static boolean shows(Activity activity, String text) {
    // The texts are joined with newlines, so a search text without a newline matches inside one
    // visible text and never across two neighbours.
    return String.join("\n", screen(activity)).contains(text);
  }

  /**
   * Lets the drawer finish sliding: Robolectric lays views out but never draws them, and the
   * drawer moves a step on each draw (computeScroll).
   */
  private static void settle(Activity activity) {
    // Runs ten steps, each a computeScroll followed by idle, which advances the slide and runs
    // what each step posts.
    for (int i = 0; i < 10; i++) {
      activity.findViewById(R.id.drawerLayout).computeScroll();
      idle();
    }
  }

  /** The drawer row showing the given section title. */
  private static View row(Activity activity, int title) {
    ViewGroup list = (ViewGroup) activity.findViewById(R.id.drawerList);
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      // Matches any text in the row against the section title; the null return lets
      // siteVersionMenu check that a section is absent.
      if (texts(row).contains(string(title))) return row;
    }
    return null;
  }

  private static boolean isNew(Activity activity, int title) {
    // Throws when the section has no row, since row returns null then.
    return row(activity, title).findViewById(R.id.newIndicator).getVisibility() == View.VISIBLE;
  }

  private static CharSequence subtitle(Activity activity) {
    return ((Toolbar) activity.findViewById(R.id.toolbar)).getSubtitle();
  }

  private static String message(DialogFragment dialog) {
    // Reads the platform message view of the dialog the fragment shows.
    return ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString();
  }

  private static void press(DialogFragment dialog, int button) {
    ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
    idle();
  }

  private void signedIn() {
    UserLogin alice = new UserLogin();
    // drawerHeader expects 501 to reach the profile dialog as userId, so the part of this id
    // before the bar is what is passed on.
    alice.id = "501|abcdef";
    alice.login = "alice";
    alice.password = "wonderland";
    // Stored through prefs before the activity starts, so the screen opens signed in.
    prefs.setUserLogin(alice);
  }

  private static void putBoolean(int key, boolean value) {
    // Writes to the default shared preferences under the resource string key, the store the
    // settings screen's preferences use.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putBoolean(string(key), value).apply();
  }

  private static ShadowAlarmManager alarms() {
    return shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.ALARM_SERVICE));
  }

  /** Opens Settings from the menu and comes back, as the user does (onActivityResult 2, resume). */
  private static void roundTripSettings(ActivityController<MainActivity> controller, Runnable change) {
    // The menu click records the Settings activity started for a result, and the next line takes
    // that intent.
    shadowOf(controller.get()).clickMenuItem(R.id.action_settings);
    ShadowActivity.IntentForResult settings = shadowOf(controller.get()).getNextStartedActivityForResult();
    // The order follows a real trip to Settings: pause and stop while Settings is on top, make the
    // change there, then deliver the result.
    controller.pause().stop();
    change.run();
    // The result is matched to the intent the click recorded, so onActivityResult gets request
    // code 2 with RESULT_OK before the restart and resume.
    shadowOf(controller.get()).receiveResult(settings.intent, Activity.RESULT_OK, null);
    controller.restart().resume();
    idle();
  }

  /** J5: a returning user sees the main list, the drawer opens on the first launch; a restore keeps the section. */
  @Test
  public void startAndRestore() {
    chosen(PrefManager.SiteVersion.Russian);
    // launch rather than start keeps the controller, which recreate needs later.
    ActivityController<MainActivity> controller = launch(MainActivity.class, new Intent());
    MainActivity activity = controller.get();
    waitUntil(() -> shows(activity, "Первая статья"));
    // On a first launch the drawer is open, and PrefManager records that it was shown.
    assertTrue(drawerOpen(activity));
    assertTrue(prefs.getNavDrawerShowed());

    ListViews.section(activity, R.string.section_kino);
    waitUntil(() -> shows(activity, "Кино и котики"));
    // recreate destroys the activity and rebuilds it from saved state, so get() afterwards returns
    // a new instance.
    controller.recreate();
    idle();
    MainActivity restored = controller.get();
    // The restored instance keeps the kino section's subtitle and list rather than the default
    // list, and its drawer stays shut because it was already shown once.
    assertEquals(string(R.string.section_kino), subtitle(restored).toString());
    waitUntil(() -> shows(restored, "Кино и котики"));
    assertFalse(shows(restored, "Первая статья"));
    assertFalse(drawerOpen(restored));
  }

  /** J5: without a chosen site version the main screen hands over to the welcome screen. */
  @Test
  public void startGoesToWelcome() {
    // No site version is chosen in this test, unlike the others.
    MainActivity activity = start(MainActivity.class);

    assertTrue(activity.isFinishing());
    assertEquals(WelcomeActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }

  /** J6: the toolbar icon opens the drawer; a menu action closes it first. */
  @Test
  public void drawer() {
    chosen(PrefManager.SiteVersion.Russian);
    // Marks the drawer as already shown, so the screen starts with it closed.
    prefs.setNavDrawerShowed(true);
    MainActivity activity = start(MainActivity.class);
    assertFalse(drawerOpen(activity));

    Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
    // The navigation button has no id to look up, so every ImageButton child of the toolbar is
    // clicked; the drawer toggle is expected among them.
    for (int i = 0; i < toolbar.getChildCount(); i++) {
      if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
    }
    idle();
    assertTrue(drawerOpen(activity));

    // Any menu action closes an open drawer before acting; About is the action used here.
    shadowOf(activity).clickMenuItem(R.id.action_about);
    idle();
    assertFalse(drawerOpen(activity));
  }

  /** J7: a drawer section replaces the list with that section's articles under its subtitle. */
  @Test
  public void switchSection() {
    chosen(PrefManager.SiteVersion.Russian);
    MainActivity activity = start(MainActivity.class);
    waitUntil(() -> shows(activity, "Первая статья"));

    ListViews.section(activity, R.string.section_kino);

    waitUntil(() -> shows(activity, "Кино и котики"));
    assertFalse(shows(activity, "Первая статья"));
    assertEquals(string(R.string.section_kino), subtitle(activity).toString());
    assertFalse(drawerOpen(activity));
  }

  /** J7: the "new" badge goes once a section is opened, but stays on girls with "do not track girls". */
  @Test
  public void newBadge() {
    chosen(PrefManager.SiteVersion.Russian);
    // The do-not-track-girls flag is written directly under its Vars key, the same key the
    // settings check covers below.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putBoolean(Vars.PREF_DO_NOT_TRACK_GIRLS, true).apply();
    MainActivity activity = start(MainActivity.class);
    // On a fresh start the sssr section carries the badge and kino does not.
    assertTrue(isNew(activity, R.string.section_sssr));
    assertFalse(isNew(activity, R.string.section_kino));

    ListViews.section(activity, R.string.section_sssr);
    // Opening a section clears its badge at once.
    assertFalse(isNew(activity, R.string.section_sssr));

    ListViews.section(activity, R.string.section_girls);
    waitUntil(() -> shows(activity, "Девушки недели"));
    // With do-not-track-girls on, opening girls keeps its badge; the engine also moves to the
    // girls domain, as engineDomainPerSiteVersion checks.
    assertTrue(isNew(activity, R.string.section_girls));
    assertEquals("erofishki.net", activity.getEngine().getDomain());
  }

  /** J8: the rubric "Best" reloads the list with the best articles only. */
  @Test
  public void rubric() {
    chosen(PrefManager.SiteVersion.Russian);
    MainActivity activity = start(MainActivity.class);
    waitUntil(() -> shows(activity, "Смешные гифки"));

    ((Spinner) activity.findViewById(R.id.spinnerRubric)).setSelection(1);
    idle();

    waitUntil(() -> shows(activity, "Анекдоты дня"));
    assertFalse(shows(activity, "Смешные гифки"));
  }

  /** J9: Search shows the search welcome, a query lists what the site finds, an empty query goes back. */
  @Test
  public void search() {
    chosen(PrefManager.SiteVersion.Russian);
    MainActivity activity = start(MainActivity.class);
    ListViews.section(activity, R.string.section_search);
    // Search first shows the search bar and the welcome fragment, with no query run.
    assertEquals(View.VISIBLE, activity.findViewById(R.id.search).getVisibility());
    assertNotNull(fragment(activity, SearchWelcomeFragment.class));

    EditText edit = (EditText) activity.findViewById(R.id.editSearch);
    edit.setText("кот");
    // onEditorAction with IME_ACTION_SEARCH does what the keyboard's search key does.
    edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    waitUntil(() -> shows(activity, "Тест: какой вы кот?"));
    assertTrue(shows(activity, "Смешные гифки"));
    assertFalse(shows(activity, "Первая статья"));

    // An empty query brings the welcome text back instead of a list.
    edit.setText("");
    edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    idle();
    assertTrue(shows(activity, string(R.string.layout_search_welcome)));
  }

  /** J9: a search that finds nothing says so, with no Repeat button. */
  @Test
  public void searchFindsNothing() {
    chosen(PrefManager.SiteVersion.Russian);
    MainActivity activity = start(MainActivity.class);
    ListViews.section(activity, R.string.section_search);
    EditText edit = (EditText) activity.findViewById(R.id.editSearch);
    edit.setText("зебра");
    edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

    // A search with no results shows the empty-page error text, and the next assertion checks that
    // no Repeat button comes with it.
    waitUntil(() -> shows(activity, string(R.string.error_while_loading_page_is_empty)));
    assertFalse(shows(activity, string(R.string.action_repeat)));
  }

  /** J10: the drawer header asks an anonymous reader to sign in and shows a signed-in user's profile. */
  @Test
  public void drawerHeader() {
    chosen(PrefManager.SiteVersion.Russian);
    // The first instance starts signed out, so the header shows the default title.
    MainActivity anonymous = start(MainActivity.class);
    assertEquals(string(R.string.nav_drawer_title_default),
        ((TextView) anonymous.findViewById(R.id.drawerTitleText)).getText().toString());
    anonymous.findViewById(R.id.drawerHeaderSelectable).performClick();
    idle();
    assertNotNull(fragment(anonymous, SignInDialog.class));

    signedIn();
    // A new activity is started after signing in, so its header is built from the stored login.
    MainActivity activity = start(MainActivity.class);
    assertEquals("alice", ((TextView) activity.findViewById(R.id.drawerTitleText)).getText().toString());
    activity.findViewById(R.id.drawerHeaderSelectable).performClick();
    idle();
    // 501 comes from the id set in signedIn; only the profile dialog opens, not the sign-in
    // dialog.
    assertEquals(501L, fragment(activity, ProfileDialog.class).getArguments().getLong("userId"));
    assertNull(fragment(activity, SignInDialog.class));
  }

  /** J11: sign-out, once confirmed, forgets the login and resets the drawer header. */
  @Test
  public void signOut() {
    chosen(PrefManager.SiteVersion.Russian);
    signedIn();
    MainActivity activity = start(MainActivity.class);
    assertEquals(View.VISIBLE, activity.findViewById(R.id.drawerSignOut).getVisibility());

    // Sign-out asks first; nothing changes until the positive button is pressed.
    activity.findViewById(R.id.drawerSignOut).performClick();
    idle();
    ConfirmDialog confirm = fragment(activity, ConfirmDialog.class);
    assertEquals(string(R.string.confirm_sign_out), message(confirm));
    press(confirm, AlertDialog.BUTTON_POSITIVE);

    assertEquals(string(R.string.nav_drawer_title_default),
        ((TextView) activity.findViewById(R.id.drawerTitleText)).getText().toString());
    assertEquals(View.GONE, activity.findViewById(R.id.drawerSignOut).getVisibility());
    // After sign-out the stored login comes back with an empty name rather than the old one.
    assertEquals("", prefs.getUserLogin(false).login);
    // The global authorization flag is cleared as well as the stored login.
    assertFalse(RuntimeVars.HAS_AUTHORIZATION);
  }

  /** J12: choosing the other site version from the menu shows that site's list and sections. */
  @Test
  public void siteVersionMenu() {
    chosen(PrefManager.SiteVersion.Russian);
    MainActivity activity = start(MainActivity.class);
    waitUntil(() -> shows(activity, "Первая статья"));

    shadowOf(activity).clickMenuItem(R.id.action_choose_site_version);
    idle();
    // Clicks the English choice inside the dialog's own view.
    fragment(activity, ChooseSiteVersionDialog.class).getDialog().findViewById(R.id.en).performClick();
    idle();

    assertEquals(PrefManager.SiteVersion.English, prefs.getSiteVersion());
    waitUntil(() -> shows(activity, "Photos of the week"));
    assertFalse(shows(activity, "Первая статья"));
    // The drawer now lists the English site's sections: sexy is present and kino, a section only
    // the Russian site has, is gone.
    assertNotNull(row(activity, R.string.section_sexy));
    assertNull(row(activity, R.string.section_kino));
  }

  /** J13: the menu opens Settings (request 2) and About (request 3). */
  @Test
  public void settingsAndAboutMenu() {
    chosen(PrefManager.SiteVersion.English);
    MainActivity activity = start(MainActivity.class);

    shadowOf(activity).clickMenuItem(R.id.action_settings);
    ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
    // Settings is started with request code 2, the code roundTripSettings returns its result
    // under.
    assertEquals(2, settings.requestCode);

    shadowOf(activity).clickMenuItem(R.id.action_about);
    ShadowActivity.IntentForResult about = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(AboutActivity.class.getName(), about.intent.getComponent().getClassName());
    assertEquals(3, about.requestCode);
  }

  /** J14: back from Settings, notifications turned off cancel the alarm; a dark theme change recreates. */
  @Test
  public void applySettings() {
    chosen(PrefManager.SiteVersion.Russian);
    prefs.setAdsRemoved(true);
    ActivityController<MainActivity> controller = launch(MainActivity.class, new Intent());
    // Starting the screen arms exactly one alarm.
    assertEquals(1, alarms().getScheduledAlarms().size());

    // Notifications are turned off while Settings is on top, and returning to the screen cancels
    // the alarm.
    roundTripSettings(controller, () -> putBoolean(R.string.pref_show_notifications, false));
    assertEquals(0, alarms().getScheduledAlarms().size());

    MainActivity light = controller.get();
    // Turning on the dark theme sets the global flag and recreates the activity, so the controller
    // now holds a new instance.
    roundTripSettings(controller, () -> putBoolean(R.string.pref_use_dark_theme, true));
    assertTrue(RuntimeVars.USE_DARK_THEME);
    assertNotSame(light, controller.get());
  }

  /** J15: two days after the first run the rate prompt shows; "Rate now" opens the market, never again. */
  @Test
  public void ratePrompt() {
    chosen(PrefManager.SiteVersion.Russian);
    // Two days and one minute ago, just past the two-day wait.
    prefs.setRateLastShow(new Date(System.currentTimeMillis() - 2 * DAY - 60000));
    MainActivity activity = start(MainActivity.class);

    RateDialog rate = fragment(activity, RateDialog.class);
    // The first prompt's negative button reads Later.
    assertEquals(string(R.string.rate_later),
        ((AlertDialog) rate.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    press(rate, AlertDialog.BUTTON_POSITIVE);

    // Rate now stops further prompts and opens the market page for the app's package.
    assertTrue(prefs.getRateDontShow());
    Intent market = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, market.getAction());
    assertEquals(Uri.parse("market://details?id=com.calvovia.fireader"), market.getData());
  }

  /** J15: the first run only stores a date, a day later nothing shows, the second prompt comes after 7 days. */
  @Test
  public void ratePromptDates() {
    chosen(PrefManager.SiteVersion.Russian);
    // A first start with no stored date shows nothing and only stores the current time, within a
    // minute.
    assertNull(fragment(start(MainActivity.class), RateDialog.class));
    assertTrue(System.currentTimeMillis() - prefs.getRateLastShow().getTime() < 60000);

    // Two days less one hour ago, an hour short of the wait, so still nothing shows.
    prefs.setRateLastShow(new Date(System.currentTimeMillis() - 2 * DAY + 3600000));
    assertNull(fragment(start(MainActivity.class), RateDialog.class));

    // After one prompt the wait grows to 7 days, and 6 days is not enough.
    prefs.setRateShowedCount(1);
    prefs.setRateLastShow(new Date(System.currentTimeMillis() - 6 * DAY));
    assertNull(fragment(start(MainActivity.class), RateDialog.class));

    // 7 days and a minute: the second prompt shows with Never instead of Later.
    prefs.setRateLastShow(new Date(System.currentTimeMillis() - 7 * DAY - 60000));
    RateDialog second = fragment(start(MainActivity.class), RateDialog.class);
    assertEquals(string(R.string.rate_never),
        ((AlertDialog) second.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    // Showing the second prompt already sets don't-show and counts two prompts, so it is the last
    // one.
    assertTrue(prefs.getRateDontShow());
    assertEquals(2, prefs.getRateShowedCount());
  }

  /** J16: with "confirm exit" on, Back asks first and OK closes the app. */
  @Test
  public void confirmExit() {
    chosen(PrefManager.SiteVersion.Russian);
    putBoolean(R.string.pref_confirm_exit, true);
    MainActivity activity = start(MainActivity.class);

    // Back with exit confirmation on does not finish the activity; it opens the confirm dialog.
    activity.onBackPressed();
    idle();
    assertFalse(activity.isFinishing());
    ConfirmDialog confirm = fragment(activity, ConfirmDialog.class);
    assertEquals(string(R.string.confirm_exit), message(confirm));
    press(confirm, AlertDialog.BUTTON_POSITIVE);

    assertTrue(activity.isFinishing());
  }

  /** J17: the main screen arms a daily alarm; the service then notifies about the newest article, which opens it. */
  @Test
  public void dailyNotification() {
    chosen(PrefManager.SiteVersion.Russian);
    // now is taken before start, so the trigger time can be checked against now plus one day.
    long now = System.currentTimeMillis();
    start(MainActivity.class);
    List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
    assertEquals(1, scheduled.size());
    ShadowAlarmManager.ScheduledAlarm alarm = scheduled.get(0);
    assertEquals(AlarmManager.RTC, alarm.type);
    assertEquals(DAY, alarm.interval);
    // The first trigger falls about one day after start, within a minute.
    assertTrue(Math.abs(alarm.triggerAtTime - now - DAY) < 60000);
    // The alarm's PendingIntent starts NotificationService rather than an activity.
    assertTrue(shadowOf(alarm.operation).isServiceIntent());
    assertEquals(NotificationService.class.getName(),
        shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

    // Runs the service with the alarm's saved intent: create, then startCommand with flags 0 and
    // start id 1.
    Robolectric.buildService(NotificationService.class, shadowOf(alarm.operation).getSavedIntent())
        .create().startCommand(0, 1);
    NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.NOTIFICATION_SERVICE);
    // The notification is posted under id 17 some time after startCommand returns, hence the wait.
    waitUntil(() -> shadowOf(manager).getNotification(17) != null);
    Notification notification = shadowOf(manager).getNotification(17);
    Intent open = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(ArticleActivity.class.getName(), open.getComponent().getClassName());
    // The notification opens the newest article with fromNotification set.
    assertEquals("m.fishki.net/1001-first-article.html", open.getStringExtra("articleName"));
    assertTrue(open.getBooleanExtra("fromNotification", false));

    // An article opened from a notification shows a toast saying notifications can be turned off.
    launch(ArticleActivity.class, open);
    assertEquals(string(R.string.notifications_can_be_disabled), ShadowToast.getTextOfLatestToast());
  }

  /** J14: what the settings screen stores (list values as strings, check boxes) is what PrefManager reads. */
  @Test
  public void settingsScreenValuesReachPrefManager() {
    // The settings fragment is a platform PreferenceFragment found by its tag in the platform
    // fragment manager.
    PreferenceFragment screen = (PreferenceFragment) start(SettingsActivity.class).getFragmentManager()
        .findFragmentByTag("contentFragment");
    ListPreference font = (ListPreference) screen.findPreference(string(R.string.pref_font_size));
    ListPreference images = (ListPreference) screen.findPreference(string(R.string.pref_auto_load_images));
    ListPreference cache = (ListPreference) screen.findPreference(string(R.string.pref_cache_size));
    // List values are stored as strings: font size and image loading must equal enum names, and
    // cache size must parse as an int.
    assertEquals(font.getValue(), prefs.getFontSize().name());
    assertEquals(images.getValue(), prefs.getAutoLoadImages().name());
    assertEquals(Integer.parseInt(cache.getValue()), prefs.getCacheSize());
    // Each entry value is set in turn and read back at once, so every option the list offers maps
    // to a PrefManager value.
    for (CharSequence value : font.getEntryValues()) {
      font.setValue(value.toString());
      assertEquals(value, prefs.getFontSize().name());
    }
    for (CharSequence value : images.getEntryValues()) {
      images.setValue(value.toString());
      assertEquals(value, prefs.getAutoLoadImages().name());
    }
    for (CharSequence value : cache.getEntryValues()) {
      cache.setValue(value.toString());
      assertEquals(Integer.parseInt(value.toString()), prefs.getCacheSize());
    }

    // Pairs each check box key with its PrefManager getter; LinkedHashMap keeps insertion order,
    // so the boxes are checked in a fixed order.
    Map<String, BooleanSupplier> boxes = new LinkedHashMap<>();
    boxes.put(string(R.string.pref_articles_auto_update), prefs::getArticlesAutoUpdate);
    boxes.put(string(R.string.pref_show_notifications), prefs::getShowNotifications);
    boxes.put(Vars.PREF_DO_NOT_TRACK_GIRLS, prefs::getDoNotTrackGirls);
    boxes.put(string(R.string.pref_use_dark_theme), prefs::getUseDarkTheme);
    boxes.put(string(R.string.pref_use_animation), prefs::getUseAnimation);
    boxes.put(string(R.string.pref_allow_text_selection), prefs::getAllowTextSelection);
    boxes.put(string(R.string.pref_confirm_exit), prefs::getConfirmExit);
    for (Map.Entry<String, BooleanSupplier> box : boxes.entrySet()) {
      CheckBoxPreference preference = (CheckBoxPreference) screen.findPreference(box.getKey());
      // The getter must agree with the box before and after it is flipped; the key is the failure
      // message, naming the box that differs.
      assertEquals(box.getKey(), preference.isChecked(), box.getValue().getAsBoolean());
      preference.setChecked(!preference.isChecked());
      assertEquals(box.getKey(), preference.isChecked(), box.getValue().getAsBoolean());
    }
  }

  /** J7, J12: the engine's domain and parser follow the site version and the girls section. */
  @Test
  public void engineDomainPerSiteVersion() {
    Context app = RuntimeEnvironment.getApplication();
    // RuntimeVars is initialised before building an engine without any activity.
    RuntimeVars.init(app, prefs);
    prefs.setSiteVersion(PrefManager.SiteVersion.Russian);
    FishkiEngine engine = Utils.getEngine(app, prefs, true);
    assertEquals("m.fishki.net", engine.getDomain());
    assertTrue(engine.getParser() instanceof HtmlMobileParser);
    // The girls section moves the engine to its own domain and the full parser.
    Utils.updateEngineSection(engine, prefs, "girls");
    assertEquals("erofishki.net", engine.getDomain());
    assertTrue(engine.getParser() instanceof HtmlFullParser);
    // Any other section returns the engine to the mobile domain and parser, and the section string
    // is kept as given.
    Utils.updateEngineSection(engine, prefs, "tag/kino");
    assertEquals("m.fishki.net", engine.getDomain());
    assertTrue(engine.getParser() instanceof HtmlMobileParser);
    assertEquals("tag/kino", engine.getSection());

    // On the English site the girls section gets the English girls domain, and other sections the
    // English main domain.
    prefs.setSiteVersion(PrefManager.SiteVersion.English);
    Utils.updateEngineSection(engine, prefs, "girls");
    assertEquals("en.erofishki.net", engine.getDomain());
    assertTrue(engine.getParser() instanceof HtmlFullParser);
    Utils.updateEngineSection(engine, prefs, "news");
    assertEquals("en.fishki.net", engine.getDomain());

    // An unknown site version falls back to the English domain with the full parser.
    prefs.setSiteVersion(PrefManager.SiteVersion.Unknown);
    engine = Utils.getEngine(app, prefs, true);
    assertEquals("en.fishki.net", engine.getDomain());
    assertTrue(engine.getParser() instanceof HtmlFullParser);
  }
}

/*
 * Walks the welcome screen through its choices: picking a site version flag, signing in with wrong
 * and right credentials, skipping, and pressing Back. Each test starts WelcomeActivity through
 * chose(), which clicks a flag view and lets queued work run, leaving the pager on its sign-in
 * page. Results are read from the pager's current item, the class of the next started activity,
 * the stored preferences and the RuntimeVars sign-in fields.
 */
package com.calvovia.fireader;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.calvovia.fireader.classes.PrefManager;
import com.calvovia.fireader.classes.RuntimeVars;
import com.calvovia.fireader.classes.Utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs of the welcome screen (JOBS.md §1): site version, sign-in, skip, back. */
public class WelcomeTest extends AppTest {

  /** A new user on the welcome screen, after choosing the given flag. */
  private WelcomeActivity chose(int flag) {
    WelcomeActivity activity = start(WelcomeActivity.class);
    // Clicking a flag is what moves the pager from page 0 to page 1, as chooseSiteVersion checks.
    activity.findViewById(flag).performClick();
    idle();
    return activity;
  }

  private static int page(WelcomeActivity activity) {
    // Page 0 is the site version choice and page 1 is sign-in.
    return ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem();
  }

  private static String startedActivity(WelcomeActivity activity) {
    Intent started = shadowOf(activity).getNextStartedActivity();
    // Returns null when nothing was started, which lets back() assert that leaving from page 0
    // opens no other screen.
    return started == null ? null : started.getComponent().getClassName();
  }

  /** J1: choosing Russian stores it, sets the engine to the Russian site and moves on to sign-in. */
  @Test
  public void chooseSiteVersion() {
    WelcomeActivity activity = chose(R.id.ru);

    assertEquals(PrefManager.SiteVersion.Russian, prefs.getSiteVersion());
    // The engine is derived from the stored version, so its domain confirms that the choice took
    // effect.
    assertEquals("m.fishki.net", Utils.getEngine(activity, prefs).getDomain());
    assertEquals(1, page(activity));
    assertFalse(activity.isFinishing());
  }

  /** J2: the button needs login and password; a wrong password says so and clears the field. */
  @Test
  public void signInWrongPassword() {
    WelcomeActivity activity = chose(R.id.en);
    EditText login = (EditText) activity.findViewById(R.id.editLogin);
    EditText password = (EditText) activity.findViewById(R.id.editPassword);
    // The sign-in button stays disabled until both fields hold text, and each setText brings a new
    // check of its state.
    assertFalse(activity.findViewById(R.id.buttonSignIn).isEnabled());
    login.setText("alice");
    assertFalse(activity.findViewById(R.id.buttonSignIn).isEnabled());
    password.setText("rabbit");
    assertTrue(activity.findViewById(R.id.buttonSignIn).isEnabled());

    activity.findViewById(R.id.buttonSignIn).performClick();
    TextView text = (TextView) activity.findViewById(R.id.text);
    // The error comes back from the sign-in request after a delay, so the test polls the text
    // view.
    waitUntil(() -> activity.getString(R.string.sign_in_error_wrong_data).equals(text.getText().toString()));

    assertEquals("", password.getText().toString());
    assertTrue(password.hasFocus());
    // A failed sign-in stores no login, so the stored login stays empty.
    assertEquals("", prefs.getUserLogin(false).login);
    assertEquals(1, page(activity));
  }

  /** J2: the right password (sent by IME Done, over https) saves the login, signs in and opens the main screen. */
  @Test
  public void signIn() {
    WelcomeActivity activity = chose(R.id.ru);
    ((EditText) activity.findViewById(R.id.editLogin)).setText("carol");
    EditText password = (EditText) activity.findViewById(R.id.editPassword);
    // The password holds a space, an @, a non-ASCII letter and an &, all of which must survive the
    // request's encoding.
    password.setText("p@ss wörd&x");
    // Done on the keyboard triggers the same sign-in as the button.
    password.onEditorAction(EditorInfo.IME_ACTION_DONE);

    // Finishing marks a completed sign-in, and the checks below run only after it.
    waitUntil(activity::isFinishing);

    assertEquals(MainActivity.class.getName(), startedActivity(activity));
    assertEquals("carol", prefs.getUserLogin(false).login);
    assertTrue(RuntimeVars.HAS_AUTHORIZATION);
    assertEquals(503, RuntimeVars.USER_PROFILE_ID);
    assertTrue(prefs.getWelcomeShowed());
  }

  /** J3: Skip leaves the welcome for the main screen without a login. */
  @Test
  public void skip() {
    WelcomeActivity activity = chose(R.id.en);
    // Skip acts at once within the click, so the assertions follow with no wait.
    activity.findViewById(R.id.buttonSkip).performClick();

    assertTrue(activity.isFinishing());
    assertEquals(MainActivity.class.getName(), startedActivity(activity));
    assertTrue(prefs.getWelcomeShowed());
    // The stored id stays empty, which shows that no login was saved.
    assertEquals("", prefs.getUserLogin(false).id);
  }

  /** J4: Back goes one page back, and leaves from the first page. */
  @Test
  public void back() {
    WelcomeActivity activity = chose(R.id.ru);
    // From the sign-in page, Back returns to the flags instead of leaving the screen.
    activity.onBackPressed();
    assertEquals(0, page(activity));
    assertFalse(activity.isFinishing());

    activity.onBackPressed();
    assertTrue(activity.isFinishing());
    // Leaving from the first page starts no other activity.
    assertEquals(null, startedActivity(activity));
  }
}

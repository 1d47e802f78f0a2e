/*
 * Shared base of the Robolectric tests. Before each test, startSite clears the static engine and
 * caches, starts a local site server, makes it the proxy and builds prefs; after the test, the
 * server stops. Subclasses then arrange prefs with chosen and start activities with launch or
 * start. They use idle and waitUntil to let background loads post their results to the paused main
 * looper, and then read views through texts, screen and fragment.
 */
package com.calvovia.fireader;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvovia.fireader.classes.PrefManager;
import com.calvovia.fireader.classes.RuntimeVars;
import com.calvovia.fireader.classes.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import site.SiteServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: a fresh site stand-in behind the JVM's http proxy, fresh process-wide
 * state (the app keeps one engine and caches in statics), and helpers that let background tasks
 * finish and their results reach the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

  protected SiteServer site;
  protected PrefManager prefs;

  @Before
  public void startSite() throws Exception {
    // mEngine is a private static field of Utils, so it is reached by reflection. Setting it to
    // null lets the next Utils.getEngine build a new engine for this test's prefs and server.
    Field engine = Utils.class.getDeclaredField("mEngine");
    engine.setAccessible(true);
    engine.set(null, null);
    // Both caches are static and survive between tests in the same process. Nulling them keeps one
    // test's cached pages and images from answering another test's loads.
    RuntimeVars.CACHE_MANAGER = null;
    RuntimeVars.DRAWABLE_CACHE = null;
    site = SiteServer.start();
    site.useAsProxy();
    prefs = new PrefManager(RuntimeEnvironment.getApplication());
  }

  @After
  public void stopSite() {
    site.stop();
  }

  /** A returning user of the given site version: the welcome screen is behind. */
  protected void chosen(PrefManager.SiteVersion version) {
    prefs.setSiteVersion(version);
    prefs.setWelcomeShowed(true);
  }

  protected <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
    // setup runs create, start and resume and makes the activity visible; idle then runs the work
    // those callbacks posted.
    ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
    idle();
    return controller;
  }

  protected <T extends Activity> T start(Class<T> type) {
    return launch(type, new Intent(RuntimeEnvironment.getApplication(), type)).get();
  }

  /** Runs what is due on the main thread, and what falls due within the next 300 ms. */
  protected static void idle() {
    // The main looper is paused, so posted work runs only here. idleFor also moves the looper's
    // clock on by 300 ms, so delayed posts fall due although no real time passes.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
  }

  /** Waits up to 10 s for a condition that background work and the main thread bring about. */
  protected static void waitUntil(BooleanSupplier condition) {
    // Polls every 20 ms of real time. Background threads run on their own, and each idle hands
    // their posted results to the main thread. A condition that is already true returns at once,
    // without idling.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) fail("timed out");
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
      idle();
    }
  }

  /** The texts of the visible TextViews under a view. */
  protected static List<String> texts(View view) {
    List<String> result = new ArrayList<>();
    // A view that is not visible hides its whole subtree: its children are never visited.
    if (view.getVisibility() != View.VISIBLE) return result;
    if (view instanceof TextView) result.add(((TextView) view).getText().toString());
    if (view instanceof ViewGroup) {
      // Goes depth-first, parent before children, so texts come in layout order; buttons and edit
      // fields are TextViews and count as well.
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        result.addAll(texts(((ViewGroup) view).getChildAt(i)));
      }
    }
    return result;
  }

  /** The fragment of the given type that the activity holds, or null. */
  protected static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
    // Only fragments added directly to the activity's support manager are searched, dialog
    // fragments included; the first one of the type wins.
    for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
      if (type.isInstance(fragment)) return type.cast(fragment);
    }
    return null;
  }

  protected static List<String> screen(Activity activity) {
    return texts(activity.getWindow().getDecorView());
  }
}

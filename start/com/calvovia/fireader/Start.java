package com.calvovia.fireader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvovia.fireader.classes.PrefManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import site.SiteServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in its host, Robolectric. It starts the site stand-in, launches
 * MainActivity as Android launches a launcher activity, follows the activity it hands on to (the
 * welcome screen on a first start, or the article list with -Dsite.version), prints the texts on screen and writes target/start.png.
 * It asserts nothing and is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

  public static void main(String[] args) {
    Result result = new JUnitCore().run(Start.class);
    result.getFailures().forEach(f -> System.out.println(f.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void start() throws Exception {
    SiteServer site = SiteServer.start();
    site.useAsProxy();
    // -Dsite.version=Russian or English starts as a returning user of that site.
    String version = System.getProperty("site.version", "");
    if (!version.isEmpty()) {
      PrefManager prefs = new PrefManager(RuntimeEnvironment.getApplication());
      prefs.setSiteVersion(PrefManager.SiteVersion.valueOf(version));
      prefs.setWelcomeShowed(true);
    }
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    Intent next = shadowOf(activity).getNextStartedActivity();
    if (activity.isFinishing() && next != null) {
      activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
          .asSubclass(Activity.class), next).setup().get();
    }
    // Lets the first screen load: background tasks finish and their results reach the main thread.
    for (int i = 0; i < 40; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
      Thread.sleep(100);
    }
    View root = activity.getWindow().getDecorView();
    System.out.println("Screen: " + activity.getClass().getSimpleName());
    printTexts(root);
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/start.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: target/start.png");
    site.stop();
  }

  private static void printTexts(View view) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("  " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        printTexts(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}

/*
 * Checks the About screen against the billing helper's test purchases and the app's tracker. Each
 * test starts AboutActivity through AppTest.start, which resumes the activity and runs pending
 * main-thread work, and then reads views, the latest toast, prefs or recorded hits. Purchases set
 * with IabHelper.setPurchasedForTest are kept in static state, so clearPurchases empties them
 * after every test.
 */
package com.calvovia.fireader;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The About screen: version and the "remove ads" purchase; and the screen views every screen sends. */
public class AboutTest extends AppTest {

  /**
   * The application Robolectric runs for the test; its string resources give the expected texts,
   * and it is cast to FiReaderApplication to reach the tracker.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  @After
  public void clearPurchases() {
    IabHelper.clearPurchasesForTest();
  }

  private static String text(AboutActivity about, int id) {
    return ((TextView) about.findViewById(id)).getText().toString();
  }

  /** J63: About shows the app's version. */
  @Test
  public void showsVersion() {
    AboutActivity about = start(AboutActivity.class);
    assertEquals("Version 1.0", text(about, R.id.version));
  }

  /** J64: the store check offers removing ads at its price, or thanks when already bought; the choice is stored. */
  @Test
  public void billingCheckOffersOrThanks() {
    // The stored flag is set to true first. The assertions below then show that the store's answer
    // decides, not the flag: with nothing bought the button is offered and the flag is reset to
    // false.
    prefs.setAdsRemoved(true);
    AboutActivity about = start(AboutActivity.class);
    assertEquals(View.VISIBLE, about.findViewById(R.id.buttonRemoveAds).getVisibility());
    assertEquals("Remove ads for $0.99", text(about, R.id.buttonRemoveAds));
    assertFalse(prefs.getAdsRemoved());

    IabHelper.setPurchasedForTest("remove_ads");
    // A second screen, started after the purchase is recorded, asks the store again and stores
    // true.
    AboutActivity bought = start(AboutActivity.class);
    assertEquals(app.getString(R.string.ads_text_thanks), text(bought, R.id.adsText));
    assertEquals(View.GONE, bought.findViewById(R.id.buttonRemoveAds).getVisibility());
    assertTrue(prefs.getAdsRemoved());
  }

  /** J65: a purchase the store answers unpaid shows an error and offers the button again; ads stay. */
  @Test
  public void unpaidPurchaseOffersAgain() {
    AboutActivity about = start(AboutActivity.class);
    about.findViewById(R.id.buttonRemoveAds).performClick();
    // Lets the store's answer to the click reach the main thread before the toast and the button
    // are read.
    idle();
    assertEquals(app.getString(R.string.ads_purchase_error), ShadowToast.getTextOfLatestToast());
    assertEquals(View.VISIBLE, about.findViewById(R.id.buttonRemoveAds).getVisibility());
    assertFalse(prefs.getAdsRemoved());
  }

  /** §13: a screen's resume sends a screen view hit named after the screen. */
  @Test
  public void resumeSendsScreenView() {
    start(AboutActivity.class);
    List<Map<String, String>> hits = ((FiReaderApplication) app).getDefaultTracker().getHits();
    // The last hit is the one sent by About's resume, since start resumes the activity before it
    // returns.
    Map<String, String> hit = hits.get(hits.size() - 1);
    assertEquals("screenview", hit.get("&t"));
    assertEquals("About", hit.get("&cd"));
  }
}

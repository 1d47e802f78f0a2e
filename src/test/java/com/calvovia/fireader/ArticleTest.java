/*
 * Drives ArticleActivity through the helpers of ArticleScreenTest. Tests open an article from the
 * local site, click rows, menu items or pager pages, and then read the intents the screen starts,
 * its toasts, its views and the loaded Article. Starts that leave the screen use create, which
 * stops after onCreate, because those activities finish there. The last two tests call the mobile
 * and full markup parsers directly on pages fetched through the proxy, and media picks the body's
 * % lines out of the parsed text.
 */
package com.calvovia.fireader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.calvovia.fireader.classes.Article;
import com.calvovia.fireader.classes.ArticleImage;
import com.calvovia.fireader.classes.ArticleVideo;
import com.calvovia.fireader.classes.PrefManager;
import com.calvovia.fireader.classes.RuntimeVars;
import com.calvovia.fireader.dialogs.ProfileDialog;
import com.calvovia.fireader.dialogs.SignInDialog;
import com.calvovia.fireader.fragments.CommentsArticleFragment;
import com.calvovia.fireader.fragments.ContentArticleFragment;
import com.calvovia.fireader.parsers.HtmlFullParser;
import com.calvovia.fireader.parsers.HtmlMobileParser;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The article screen: start, close, menu, content page, images, videos, author (J31-J43). */
public class ArticleTest extends ArticleScreenTest {

  private RecyclerView content(ArticleActivity activity) {
    return list(activity, ContentArticleFragment.class);
  }

  private static boolean menuShows(Activity activity, int item) {
    // The item must exist in the menu; only its visibility is read.
    return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(item).isVisible();
  }

  private static boolean isImage(View row) {
    // Image rows and video rows share the imageOrVideo view; a video row also shows the play mark,
    // and that is what tells the two apart.
    return row.findViewById(R.id.imageOrVideo).getVisibility() == View.VISIBLE
        && row.findViewById(R.id.videoPlay).getVisibility() != View.VISIBLE;
  }

  private static boolean isVideo(View row) {
    return row.findViewById(R.id.videoPlay).getVisibility() == View.VISIBLE;
  }

  /** An activity that finishes in onCreate goes no further there. */
  private static ArticleActivity create(Intent intent) {
    return Robolectric.buildActivity(ArticleActivity.class, intent).create().get();
  }

  private static String fetch(String name) throws Exception {
    // The URL's host goes through the proxy to the local server, so this is the same markup the
    // app itself receives.
    return new String(new URL("http://" + name).openStream().readAllBytes(), StandardCharsets.UTF_8);
  }

  /** The media lines of a parsed body, in order. */
  private static List<String> media(String text) {
    List<String> lines = new ArrayList<>();
    // A media line starts with %, for example %img followed by an image name or %vd followed by a
    // video address.
    for (String line : text.split("\n")) if (line.startsWith("%")) lines.add(line);
    return lines;
  }

  /** J31: an article opened by name is loaded from the site, shown and marked visited. */
  @Test
  public void opensArticleByName() {
    ArticleActivity activity = open(FIRST);
    // The header row shows the title with its photo count in brackets, while the activity title
    // checked below has no count.
    assertTrue(texts(row(content(activity), "Первая статья")).contains("Первая статья (2 фото)"));
    assertEquals("Первая статья", activity.getTitle().toString());
    assertTrue(activity.getArticle().isVisited);
  }

  /** J31: a site link is reopened by its mobile name and then shown. */
  @Test
  public void linkOpensMobileArticle() {
    chosen(PrefManager.SiteVersion.Russian);
    // A link to the full site rather than the mobile one.
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://fishki.net/1001-first-article.html"));
    ArticleActivity first = create(link);
    // The screen restarts itself with the mobile name and finishes.
    Intent next = shadowOf(first).getNextStartedActivity();
    assertTrue(first.isFinishing());
    assertEquals(ArticleActivity.class.getName(), next.getComponent().getClassName());
    assertEquals(FIRST, next.getStringExtra("articleName"));
    ArticleActivity article = launch(ArticleActivity.class, next).get();
    waitUntil(() -> article.getArticle().isLoaded);
    assertTrue(shows(content(article), "Первая статья (2 фото)"));
  }

  /** J31: an image link opens the gallery, a bare host the main screen; no name just closes. */
  @Test
  public void otherStartsLeaveTheArticleScreen() {
    ArticleActivity image =
        create(new Intent(Intent.ACTION_VIEW, Uri.parse("http://tn.new.fishki.net/upload/post/1/pic.jpg")));
    Intent gallery = shadowOf(image).getNextStartedActivity();
    assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
    // An image link passes a single ArticleImage, not a list of them.
    assertEquals("tn.new.fishki.net/upload/post/1/pic.jpg",
        ((ArticleImage) gallery.getSerializableExtra("articleImage")).name);
    ArticleActivity host = create(new Intent(Intent.ACTION_VIEW, Uri.parse("http://fishki.net")));
    assertEquals(MainActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    // With no name and no link, the screen finishes without starting anything.
    ArticleActivity none = create(new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class));
    assertTrue(image.isFinishing() && host.isFinishing() && none.isFinishing());
  }

  /** J31: opened from a notification, it tells how to turn them off, and Back leads to the main screen. */
  @Test
  public void notificationStartBacksToMain() {
    chosen(PrefManager.SiteVersion.Russian);
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class)
        .putExtra("articleName", FIRST).putExtra("fromNotification", true);
    ArticleActivity activity = launch(ArticleActivity.class, intent).get();
    assertEquals(activity.getString(R.string.notifications_can_be_disabled), ShadowToast.getTextOfLatestToast());
    // The number of these hints is stored, and this start raised it from 0 to 1.
    assertEquals(1, prefs.getNtfCanBeDisabledCount());
    activity.onBackPressed();
    assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    assertTrue(activity.isFinishing());
  }

  /** J32: Back leaves the comments for the content, then closes; the back page closes too. */
  @Test
  public void backClosesStepByStep() {
    ArticleActivity activity = open(FIRST);
    ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
    // The pager's page 0 is the back page, page 1 the content and page 2 the comments; the button
    // in the Show comments row moves to page 2.
    row(content(activity), "Show comments").findViewById(R.id.next).performClick();
    assertEquals(2, pager.getCurrentItem());
    activity.onBackPressed();
    assertEquals(1, pager.getCurrentItem());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
    // A fresh screen is moved to page 0. Finishing is waited for rather than checked at once,
    // since it may come from posted work.
    ArticleActivity other = open(FIRST);
    ((ViewPager) other.findViewById(R.id.pager)).setCurrentItem(0);
    waitUntil(other::isFinishing);
  }

  /** J33: refresh loads the article again from the site, with what others wrote meanwhile. */
  @Test
  public void refreshLoadsFromSite() throws Exception {
    ArticleActivity activity = open(FIRST);
    // Another reader, id 502, comments on article 1001 after it has loaded, so only a reload can
    // show the comment.
    commentAs(502, 1001, "Fresh news");
    shadowOf(activity).clickMenuItem(R.id.action_refresh);
    RecyclerView comments = list(activity, CommentsArticleFragment.class);
    waitUntil(() -> shows(comments, "Fresh news"));
  }

  /** J34: share sends the title and the link as text. */
  @Test
  public void sharesLink() {
    ArticleActivity activity = open(FIRST);
    shadowOf(activity).clickMenuItem(R.id.action_share);
    Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("text/plain", send.getType());
    // The text is the title followed by the http link in brackets.
    assertEquals("Первая статья (http://" + FIRST + ")", send.getStringExtra(Intent.EXTRA_TEXT));
    assertEquals("Первая статья", send.getStringExtra(Intent.EXTRA_SUBJECT));
  }

  /** J35: open in browser views the article's web address. */
  @Test
  public void opensInBrowser() {
    ArticleActivity activity = open(FIRST);
    shadowOf(activity).clickMenuItem(R.id.action_open_in_browser);
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("http://" + FIRST, view.getDataString());
  }

  @After
  public void clearPurchases() {
    // Purchases are static in the billing helper, so clearing them keeps one test's purchase from
    // reaching the next.
    IabHelper.clearPurchasesForTest();
  }

  /** J36: remove ads opens About for request 3; back from a bought removal, banner and item are gone. */
  @Test
  public void removeAdsGoesToAboutAndBack() {
    ArticleActivity activity = open(FIRST);
    assertTrue(menuShows(activity, R.id.action_remove_ads));
    shadowOf(activity).clickMenuItem(R.id.action_remove_ads);
    ShadowActivity.IntentForResult about = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(AboutActivity.class.getName(), about.intent.getComponent().getClassName());
    // Request code 3 is the one under which the article screen receives About's result.
    assertEquals(3, about.requestCode);
    IabHelper.setPurchasedForTest("remove_ads");
    // About, opened with the purchase in place, stores that ads are removed; the thanks text shows
    // that its check ran.
    AboutActivity shown = launch(AboutActivity.class, about.intent).get();
    assertEquals(shown.getString(R.string.ads_text_thanks), ((TextView) shown.findViewById(R.id.adsText)).getText().toString());
    // After RESULT_OK for request 3, the screen shows no banner content and no remove-ads item.
    shadowOf(activity).receiveResult(about.intent, Activity.RESULT_OK, null);
    assertEquals(0, ((ViewGroup) activity.findViewById(R.id.banner)).getChildCount());
    assertFalse(menuShows(activity, R.id.action_remove_ads));
  }

  /** J37: with ads the banner holds an ad view, hidden when no ad comes; without ads none. */
  @Test
  public void bannerOnlyWithAds() {
    ArticleActivity withAds = open(FIRST);
    ViewGroup banner = (ViewGroup) withAds.findViewById(R.id.banner);
    assertTrue(banner.getChildAt(0) instanceof AdView);
    // No ad loads during the test, so the banner stays gone even though it holds the ad view.
    assertEquals(View.GONE, banner.getVisibility());
    // With ads removed in prefs, the next screen adds no ad view at all.
    prefs.setAdsRemoved(true);
    ArticleActivity noAds = open(FIRST);
    assertEquals(0, ((ViewGroup) noAds.findViewById(R.id.banner)).getChildCount());
    assertFalse(menuShows(noAds, R.id.action_remove_ads));
  }

  /** J38: the content page shows header, author, texts, images and a video, then Show comments. */
  @Test
  public void contentPageShowsArticle() {
    RecyclerView list = content(open(FIRST));
    // Row 0 is the header, holding the title with its count and the author's name.
    assertTrue(texts(item(list, 0)).containsAll(Arrays.asList("Первая статья (2 фото)", "Alice")));
    // Each find starts after the previous match, so the chain checks the order: intro text, image,
    // second text, second image, video.
    int intro = find(list, 1, row -> texts(row).contains("Вступление: лучшие фотографии недели."));
    int image = find(list, intro + 1, ArticleTest::isImage);
    int second = find(list, image + 1, row -> texts(row).contains("Вторая часть со ссылкой на другой пост."));
    int video = find(list, find(list, second + 1, ArticleTest::isImage) + 1, ArticleTest::isVideo);
    // The row directly after the video is Show comments.
    assertTrue(texts(item(list, video + 1)).contains("Show comments"));
  }

  /** J38: a missing article says so and hides refresh. */
  @Test
  public void missingArticleIsNotFound() {
    ArticleActivity activity = start("m.fishki.net/1999-no-such-article.html");
    waitUntil(() -> screen(activity).contains("Article not found."));
    // With nothing to refresh, the refresh item is hidden.
    assertFalse(menuShows(activity, R.id.action_refresh));
  }

  /** J38: a locked article asks an anonymous reader to sign in, and shows after signing in. */
  @Test
  public void lockedArticleAfterSignIn() {
    ArticleActivity activity = start("m.fishki.net/1007-zakrytyj-post.html");
    waitUntil(() -> screen(activity).contains("Sign in to read this article."));
    // The error row's button opens the sign-in dialog, and idle lets the dialog be shown.
    row(content(activity), "Sign in to read").findViewById(R.id.errorButton).performClick();
    idle();
    SignInDialog dialog = page(activity, SignInDialog.class);
    ((EditText) dialog.getDialog().findViewById(R.id.editLogin)).setText("alice");
    ((EditText) dialog.getDialog().findViewById(R.id.editPassword)).setText("wonderland");
    ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Signing in runs in the background and the article then loads, which is waited for.
    waitUntil(() -> activity.getArticle().isLoaded);
    assertTrue(shows(content(activity), "Этот пост видят только вошедшие на сайт."));
  }

  /** J39: tapping an image opens the gallery with all the article's images and its index. */
  @Test
  public void imageOpensGallery() {
    ArticleActivity activity = open(FIRST);
    RecyclerView list = content(activity);
    // Finds the second image row of the content page.
    int second = find(list, find(list, 1, ArticleTest::isImage) + 1, ArticleTest::isImage);
    item(list, second).findViewById(R.id.imageOrVideo).performClick();
    Intent gallery = shadowOf(activity).getNextStartedActivity();
    assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
    List<String> names = new ArrayList<>();
    for (ArticleImage image : (ArrayList<ArticleImage>) gallery.getSerializableExtra("articleImage")) names.add(image.name);
    // The first entry is the big version of image 1 and the second is the plain image 2, as the
    // parsed article holds them.
    assertEquals(Arrays.asList("m.fishki.net/upload/post/1001/1-big.jpg", "m.fishki.net/upload/post/1001/2.jpg"), names);
    assertEquals(1, gallery.getIntExtra("articleImageIndex", -1));
  }

  /** J40: videos get previews (Coub through oEmbed, the site's player from its page); a tap views one. */
  @Test
  public void videoPreviewAndOpen() {
    ArticleActivity activity = open("m.fishki.net/1006-video-nedeli.html");
    List<ArticleVideo> videos = activity.getArticle().videos;
    RecyclerView list = content(activity);
    int first = find(list, 1, ArticleTest::isVideo);
    // Scrolling to the second video row binds that row, after which its preview arrives.
    item(list, find(list, first + 1, ArticleTest::isVideo));
    waitUntil(() -> videos.get(1).preview != null);
    assertEquals("m.fishki.net/upload/video/clip7.jpg", videos.get(1).preview.name);
    View coub = item(list, first);
    // The first video's preview arrives later, so the row's image drawable is waited for before
    // the name is read.
    waitUntil(() -> ((ImageView) coub.findViewById(R.id.image)).getDrawable() != null);
    assertEquals("coub.com/thumbs/2abc3d.jpg", videos.get(0).preview.name);
    coub.findViewById(R.id.imageOrVideo).performClick();
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    // The tap views the video's own page address.
    assertEquals("http://coub.com/view/2abc3d", view.getDataString());
  }

  /** J41: a test article offers Take the test, which opens the inner browser on the article. */
  @Test
  public void takeTheTestOpensInnerBrowser() {
    ArticleActivity activity = open("m.fishki.net/1005-test-kakoj-vy-kot.html");
    RecyclerView list = content(activity);
    // Only a test article has a row whose takeTheTest block is visible.
    item(list, find(list, 1, row -> row.findViewById(R.id.takeTheTest).getVisibility() == View.VISIBLE))
        .findViewById(R.id.takeTheTestButton).performClick();
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(InnerBrowserActivity.class.getName(), browser.getComponent().getClassName());
    assertEquals("http://m.fishki.net/1005-test-kakoj-vy-kot.html", browser.getStringExtra("resourceUrl"));
    // The inner browser's content holds its WebView as the first child, and the shadow tells which
    // URL it loaded last.
    ViewGroup shown = launch(InnerBrowserActivity.class, browser).get().findViewById(android.R.id.content);
    assertEquals("http://m.fishki.net/1005-test-kakoj-vy-kot.html", shadowOf((WebView) shown.getChildAt(0)).getLastLoadedUrl());
  }

  /** J42: the author's name opens the author's profile. */
  @Test
  public void authorOpensProfile() {
    ArticleActivity activity = open(FIRST);
    item(content(activity), 0).findViewById(R.id.headerTitleSecond).performClick();
    idle();
    // The dialog's arguments hold the author's site user id, which is 501 for this article.
    assertEquals(501, page(activity, ProfileDialog.class).getArguments().getLong("userId"));
  }

  /** J43: with images always loaded, full images of the article and its comments are fetched ahead. */
  @Test
  public void preloadsFullImages() {
    // Sets the auto-load preference by its key string. apply updates the in-memory preferences at
    // once, so the screen sees the value when it opens.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        .edit().putString("prefAutoLoadImages", "Always").apply();
    open(FIRST);
    // Both the article's big image and a comment's big image must reach the cache.
    waitUntil(() -> RuntimeVars.CACHE_MANAGER.has("m.fishki.net/upload/post/1001/1-big.jpg", false)
        && RuntimeVars.CACHE_MANAGER.has("m.fishki.net/upload/comment/8006-big.jpg", false));
  }

  /** J31, J38: mobile markup gives the id from og:url, media lines, watch URLs, YouTube previews, tests. */
  @Test
  public void parsesMobileMarkup() throws Exception {
    HtmlMobileParser parser = new HtmlMobileParser();
    parser.setDomain("m.fishki.net");
    Article first = parser.parseArticle(fetch(FIRST));
    assertEquals(1001, first.id);
    // With a /gif/ segment before the number, the id is still 1001.
    assertEquals(1001, parser.parseArticle(fetch(FIRST).replace("fishki.net/1001-", "fishki.net/gif/1001-")).id);
    // Two image lines and one video line, in body order.
    assertEquals(Arrays.asList("%img m.fishki.net/upload/post/1001/1.jpg", "%img m.fishki.net/upload/post/1001/2.jpg",
        "%vd youtube.com/watch?v=abcDEF12345"), media(first.fullText));
    assertEquals("m.fishki.net/upload/post/1001/1-big.jpg", first.images.get(0).fullImage.name);
    // The video preview is built from the video id in the watch address.
    assertEquals("img.youtube.com/vi/abcDEF12345/0.jpg", first.videos.get(0).preview.name);
    assertFalse(first.isTest);
    Article coub = parser.parseArticle(fetch("m.fishki.net/1006-video-nedeli.html"));
    assertEquals("coub.com/view/2abc3d", coub.videos.get(0).name);
    // The parser leaves this video without a preview; the screen fetches one later, as
    // videoPreviewAndOpen shows.
    assertNull(coub.videos.get(0).preview);
    assertTrue(parser.parseArticle(fetch("m.fishki.net/1005-test-kakoj-vy-kot.html")).isTest);
  }

  /** J31, J38: full markup gives the id from data-post-id, the first paragraph, media lines, tests. */
  @Test
  public void parsesFullMarkup() throws Exception {
    HtmlFullParser parser = new HtmlFullParser();
    parser.setDomain("en.fishki.net");
    Article article = parser.parseArticle(fetch("en.fishki.net/2001-photos-of-the-week.html"));
    assertEquals(2001, article.id);
    // The first paragraph keeps its inline markup, b tags included.
    assertEquals("First paragraph with <b>bold</b> text.", article.shortText2);
    assertEquals(Arrays.asList("%img en.fishki.net/upload/post/2001/1.jpg", "%img en.fishki.net/upload/post/2001/2.jpg",
        "%vd youtube.com/watch?v=xyzXYZ98765", "%vd vimeo.com/76979871"), media(article.fullText));
    assertEquals("img.youtube.com/vi/xyzXYZ98765/0.jpg", article.videos.get(0).preview.name);
    assertFalse(article.isTest);
    assertTrue(parser.parseArticle(fetch("en.fishki.net/2004-which-dog-are-you.html")).isTest);
  }
}

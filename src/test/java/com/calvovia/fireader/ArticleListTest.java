/*
 * Drives MainActivity against the local site and checks its article lists, then tests FishkiEngine
 * and VisitedManager directly. Most tests begin with main(), which picks the Russian site,
 * launches the screen and waits for the three articles of page 1. They then switch sections, click
 * rows or menu items, and wait for the engine's background loads. The engine is the static one
 * from Utils.getEngine, so successive activities and the engine tests all see the same articles
 * and pages; AppTest resets it before each test.
 */
package com.calvovia.fireader;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvovia.fireader.classes.Article;
import com.calvovia.fireader.classes.ArticleImage;
import com.calvovia.fireader.classes.FishkiEngine;
import com.calvovia.fireader.classes.Page;
import com.calvovia.fireader.classes.PrefManager;
import com.calvovia.fireader.classes.RuntimeVars;
import com.calvovia.fireader.classes.Utils;
import com.calvovia.fireader.classes.VisitedManager;
import com.calvovia.fireader.loaders.FileLoader;
import com.calvovia.fireader.parsers.HtmlMobileParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.calvovia.fireader.ListViews.count;
import static com.calvovia.fireader.ListViews.error;
import static com.calvovia.fireader.ListViews.list;
import static com.calvovia.fireader.ListViews.row;
import static com.calvovia.fireader.ListViews.section;
import static com.calvovia.fireader.ListViews.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Article lists of the main screen (J18-J27) and the engine rules they rest on. */
public class ArticleListTest extends AppTest {

  /**
   * The mobile name of the first article on page 1; ArticleActivity receives this string as its
   * articleName extra.
   */
  private static final String FIRST = "m.fishki.net/1001-first-article.html";

  /** A returning Russian reader's main screen, once the first page is shown. */
  private ActivityController<MainActivity> main() {
    chosen(PrefManager.SiteVersion.Russian);
    ActivityController<MainActivity> main =
        launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    // Page 1 of the Russian site holds three articles, so three titles mean the first load has
    // finished and been posted to the list.
    waitUntil(() -> titles(main.get()).size() == 3);
    return main;
  }

  private static String text(View view) {
    return ((TextView) view).getText().toString();
  }

  private static void setPref(int key, String value) {
    // The key is the string of the given resource id. commit writes synchronously, so the value is
    // in place before any screen reads it.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString(RuntimeEnvironment.getApplication().getString(key), value).commit();
  }

  /** J18: the first load shows the site's first page: titles, short texts and the next-page footer. */
  @Test
  public void firstLoadShowsFirstPage() {
    MainActivity main = main().get();
    assertEquals(Arrays.asList("Первая статья", "Смешные гифки", "Закрытый пост"), titles(main));
    assertEquals("Лучшие фотографии недели и одно видео.", text(row(main, 0, R.id.shortText)));
    // Positions 0 to 2 hold the three articles, so row 3 is the next-page footer.
    assertEquals(main.getString(R.string.layout_next_page), text(row(main, 3, R.id.next)));
  }

  /** J18: a locked section asks to sign in (key icon, Sign in); an empty one says so, without a button. */
  @Test
  public void firstLoadErrorViews() {
    MainActivity main = main().get();
    section(main, R.string.section_anti);
    waitUntil(() -> error(main) != null);
    assertEquals(main.getString(R.string.page_needs_authorization), error(main));
    assertEquals(main.getString(R.string.action_sign_in), text(main.findViewById(R.id.errorButton)));
    ImageView icon = main.findViewById(R.id.errorImage);
    // getCreatedFromResId tells which drawable resource the error image was made from.
    assertEquals(R.drawable.ic_key_big, shadowOf(icon.getDrawable()).getCreatedFromResId());
    section(main, R.string.section_status);
    // Waits for this exact text, because the previous section's error may still be shown while the
    // new section loads.
    waitUntil(() -> main.getString(R.string.error_while_loading_page_is_empty).equals(error(main)));
    assertEquals(View.GONE, main.findViewById(R.id.errorButton).getVisibility());
  }

  /** J18: a failed first load falls back to the cached page once; with no cache it offers Repeat. */
  @Test
  public void failedFirstLoadTriesTheCache() {
    main();
    FileLoader cache = new FileLoader(RuntimeVars.CACHE_MANAGER);
    cache.setDomain("m.fishki.net");
    // Waits until the background save has put page 1 into the cache, so the next start has
    // something to fall back to.
    waitUntil(() -> cache.pageExists("", "", 1));
    int port = site.port();
    // With the server stopped and the proxy pointed at its now-closed port, every request fails.
    site.stop();
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", Integer.toString(port));
    // The new screen's load fails, so page 1 comes from the cache, with a toast saying so.
    MainActivity again = start(MainActivity.class);
    waitUntil(() -> titles(again).size() == 3);
    assertEquals(again.getString(R.string.loaded_from_cache_with_autoupdate), ShadowToast.getTextOfLatestToast());
    // The video section was never loaded, so nothing is cached for it and the error view with
    // Repeat is shown.
    section(again, R.string.section_video);
    waitUntil(() -> error(again) != null);
    assertEquals(again.getString(R.string.error_while_loading_page), error(again));
    assertEquals(again.getString(R.string.action_repeat), text(again.findViewById(R.id.errorButton)));
  }

  /** J19 (ISSUE 8): pull-to-refresh asks the site again and shows a new article on top (slip S1). */
  @Test
  public void pullToRefreshShowsNewArticle() {
    MainActivity main = main().get();
    // Adds an article to the front of the site's page 1, so a refresh must bring back four
    // articles.
    site.addArticle("m.fishki.net", "", "Fresh news");
    // The content fragment, found by its tag, is the list's refresh listener; calling onRefresh
    // directly does what a pull gesture would.
    SwipeRefreshLayout.OnRefreshListener listener =
        (SwipeRefreshLayout.OnRefreshListener) main.getSupportFragmentManager().findFragmentByTag("contentFragment");
    listener.onRefresh();
    waitUntil(() -> titles(main).size() == 4);
    assertEquals(Arrays.asList("Fresh news", "Первая статья", "Смешные гифки", "Закрытый пост"), titles(main));
  }

  /** J20: the footer's next button appends the site's second page. */
  @Test
  public void nextPageAppendsRows() {
    MainActivity main = main().get();
    row(main, 3, R.id.next).performClick();
    // Six rows mean the three articles of page 2 were appended after the three of page 1.
    waitUntil(() -> count(main) == 6);
    assertEquals(Arrays.asList("Первая статья", "Смешные гифки", "Закрытый пост", "Видео недели", "Тест: какой вы кот?",
        "Анекдоты дня"), titles(main));
  }

  /** J21: on a wide screen the columns item switches 2 ↔ 1; with one column by default it is hidden. */
  @Test
  @Config(qualifiers = "w720dp-h1000dp")
  public void changeColumns() {
    MainActivity main = main().get();
    StaggeredGridLayoutManager grid = (StaggeredGridLayoutManager) list(main).getLayoutManager();
    // At a width of 720dp the screen shows two columns by default.
    assertEquals(2, grid.getSpanCount());
    shadowOf(main).clickMenuItem(R.id.action_change_cols);
    assertEquals(1, grid.getSpanCount());
    // A narrow screen starts with one column, and there the item is not merely hidden but absent
    // from the menu, so findItem returns null.
    RuntimeEnvironment.setQualifiers("w320dp-h470dp");
    MainActivity narrow = start(MainActivity.class);
    assertNull(((Toolbar) narrow.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_change_cols));
  }

  /** J22: a STANDART row opens the article; an IMAGE row's comments button opens only its comments. */
  @Test
  public void openArticle() {
    MainActivity main = main().get();
    row(main, 0, R.id.articleStandartMode).performClick();
    Intent intent = shadowOf(main).getNextStartedActivity();
    assertEquals(ArticleActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals(FIRST, intent.getStringExtra("articleName"));
    // Each default is true, so this assertion passes only if all three extras are present and
    // false.
    assertFalse(intent.getBooleanExtra("onlyComments", true) || intent.getBooleanExtra("hideArticleHeader", true)
        || intent.getBooleanExtra("doNotTrack", true));
    section(main, R.string.section_gif);
    waitUntil(() -> count(main) == 1);
    row(main, 0, R.id.buttonComments).performClick();
    intent = shadowOf(main).getNextStartedActivity();
    assertEquals("m.fishki.net/1008-smeshnye-gifki.html", intent.getStringExtra("articleName"));
    // Here the defaults are false, so both extras must be present and true.
    assertTrue(intent.getBooleanExtra("onlyComments", false) && intent.getBooleanExtra("hideArticleHeader", false));
  }

  /** J23: a picture row opens the gallery with all the list's pictures, at its own. */
  @Test
  public void listImageOpensGallery() {
    MainActivity main = main().get();
    section(main, R.string.section_photo);
    waitUntil(() -> count(main) == 2);
    // Clicks the second of the two picture rows, so the gallery gets both previews and starts at
    // index 1.
    row(main, 1, R.id.articleImage).performClick();
    Intent intent = shadowOf(main).getNextStartedActivity();
    assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
    List<String> names = new ArrayList<>();
    for (ArticleImage image : (List<ArticleImage>) intent.getSerializableExtra("articleImage")) {
      names.add(image.name);
    }
    assertEquals(Arrays.asList("m.fishki.net/upload/post/1001/preview.jpg", "m.fishki.net/upload/post/1002/preview.jpg"),
        names);
    assertEquals(1, intent.getIntExtra("articleImageIndex", -1));
    assertEquals("Кино и котики", intent.getStringExtra("articleTitle"));
    // The prefix is the article name without its host and its .html ending.
    assertEquals("1002-kino-i-kotiki", intent.getStringExtra("articleImagePrefix"));
  }

  /** J24: long-pressing a picture row offers open, save and share; open shows the full (animated) image. */
  @Test
  public void longPressMenu() {
    MainActivity main = main().get();
    section(main, R.string.section_gif);
    waitUntil(() -> count(main) == 1);
    row(main, 0, R.id.articleImageMode).performLongClick();
    ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    List<String> items = new ArrayList<>();
    for (int i = 0; i < menu.getAdapter().getCount(); i++) {
      items.add(menu.getAdapter().getItem(i).toString());
    }
    assertEquals(Arrays.asList(main.getString(R.string.action_open_image), main.getString(R.string.action_save),
        main.getString(R.string.action_share)), items);
    // Position 0 is the open-image item; the gallery then gets the animated preview of the row.
    menu.performItemClick(null, 0, 0);
    Intent intent = shadowOf(main).getNextStartedActivity();
    assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
    List<ArticleImage> images = (List<ArticleImage>) intent.getSerializableExtra("articleImage");
    assertEquals("m.fishki.net/upload/post/1008/preview.gif", images.get(0).name);
  }

  /** J25: a TEXT row shares its text, an IMAGE row its picture. */
  @Test
  public void rowShare() {
    MainActivity main = main().get();
    section(main, R.string.section_anekdot);
    waitUntil(() -> count(main) == 1);
    row(main, 0, R.id.buttonShare).performClick();
    Intent chooser = shadowOf(main).getNextStartedActivity();
    // The row starts a chooser, and the share intent itself travels in the chooser's EXTRA_INTENT.
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("text/plain", send.getType());
    assertEquals("Свежие анекдоты.", send.getStringExtra(Intent.EXTRA_TEXT));
    assertEquals("Анекдоты дня", send.getStringExtra(Intent.EXTRA_SUBJECT));
    section(main, R.string.section_photo);
    waitUntil(() -> count(main) == 2);
    // Sharing a picture needs mounted external storage. The picture is written before the chooser
    // starts, so the test waits for the started activity; peek does not consume it, so
    // getNextStartedActivity below still returns it.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    row(main, 0, R.id.buttonShare).performClick();
    waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
    send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("image/*", send.getType());
    assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("share.jpg"));
  }

  /** J26: an article read in ArticleActivity shows dimmed in the Main list on return. */
  @Test
  public void visitedRowsDim() {
    ActivityController<MainActivity> main = main();
    row(main.get(), 0, R.id.articleStandartMode).performClick();
    // Main is paused while the article screen runs, as it would be behind it, and is resumed
    // afterwards so that it rebinds its rows.
    main.pause();
    // Launches the very intent that Main started for row 0.
    ArticleActivity article = launch(ArticleActivity.class, shadowOf(main.get()).getNextStartedActivity()).get();
    // Both screens share the static engine, so the article screen's visit shows up as isVisited on
    // the engine's first article.
    waitUntil(() -> Utils.getEngine(article, prefs).articles.get(0).isVisited);
    main.resume();
    // Visited rows are drawn at half opacity; row 1, which was never opened, stays fully opaque.
    assertEquals(0.5f, row(main.get(), 0, R.id.articleStandartMode).getAlpha(), 0.01);
    assertEquals(1f, row(main.get(), 1, R.id.articleStandartMode).getAlpha(), 0.01);
  }

  /** J27: with the cache on and images always loaded, the list's previews are fetched into the image cache. */
  @Test
  public void preloadsPreviews() throws InterruptedException {
    chosen(PrefManager.SiteVersion.Russian);
    setPref(R.string.pref_auto_load_images, "Always");
    // init creates CACHE_MANAGER now, before any screen exists, so that it can be cleared first.
    RuntimeVars.init(RuntimeEnvironment.getApplication(), prefs);
    Thread clear = new Thread(RuntimeVars.CACHE_MANAGER::clear); // Glide's disk cache is process-wide: start it empty
    clear.start();
    // join makes the clear finish before the screen starts loading anything.
    clear.join();
    // Not made visible: the list is never laid out, so no row loads its preview.
    MainActivity main = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
    // Each article's preview is then waited for in turn, so the loop passes only when all three
    // are in the image cache, although no row ever asked for them.
    waitUntil(() -> count(main) == 3);
    for (Article article : Utils.getEngine(main, prefs).articles) {
      waitUntil(() -> RuntimeVars.CACHE_MANAGER.has(article.preview.name, false));
    }
  }

  /** J18/J20 rules: page 1 merges by name, later pages append without duplicates, adverts drop, at most 500 stay. */
  @Test
  public void enginePageMerge() {
    chosen(PrefManager.SiteVersion.Russian);
    RuntimeVars.init(RuntimeEnvironment.getApplication(), prefs);
    FishkiEngine engine = Utils.getEngine(RuntimeEnvironment.getApplication(), prefs);
    // A one-element array lets the anonymous parser read a count that the test changes later. It
    // starts at 0, so pages 1 and 2 get no generated articles.
    int[] more = {0};
    // Wraps the real parser: every parsed page gets an external advert at position 0, followed by
    // the site's own articles and then more[0] generated ones.
    engine.setParser(new HtmlMobileParser() {
      @Override
      public Page parsePage(String html) {
        Page page = super.parsePage(html);
        Article advert = new Article();
        advert.name = "ads.example.org/?id=1";
        advert.isAdvertisementExternal = true;
        page.articles.add(0, advert);
        for (int i = 0; i < more[0]; i++) {
          Article article = new Article();
          article.name = "m.fishki.net/" + i + "-more.html";
          page.articles.add(article);
        }
        return page;
      }
    });
    engine.setDomain("m.fishki.net");
    engine.refresh("test", true);
    // Holding one page means page 1 has been parsed and merged.
    waitUntil(() -> engine.pages.size() == 1);
    String fresh = site.addArticle("m.fishki.net", "", "Fresh news");
    // The second refresh parses page 1 again with the fresh article on top. Merging by name keeps
    // the three known articles once and adds the new one, which gives four.
    engine.refresh("test", true);
    waitUntil(() -> engine.articles.size() == 4);
    engine.next("test");
    waitUntil(() -> engine.pages.size() == 2);
    List<String> names = new ArrayList<>();
    for (Article article : engine.articles) {
      // Names are cut at their first hyphen, so the generated slug of the fresh article does not
      // matter.
      names.add(article.name.replaceAll("-.*", ""));
    }
    // An advert was put first on every page, yet none appears, so adverts are dropped. Each name
    // appears only once, so page-2 articles that were already held are not appended again.
    assertEquals(Arrays.asList(fresh.replaceAll("-.*", ""), "m.fishki.net/1001", "m.fishki.net/1008", "m.fishki.net/1007",
        "m.fishki.net/1006", "m.fishki.net/1005"), names);
    // Page 3 now brings the site's own articles plus 600 generated ones, more than 500 in all.
    more[0] = 600;
    engine.next("test");
    waitUntil(() -> engine.pages.size() == 3);
    // Worked trace: 6 held, plus page 3's own articles, plus 600 generated ones. Keeping the last
    // 500 drops the 6, page 3's own articles and generated 0 to 99, so generated 100 comes first.
    assertEquals(500, engine.articles.size());
    assertEquals("m.fishki.net/100-more.html", engine.articles.get(0).name);
  }

  /** J26 rule: visited marks are saved and read back, at most 500, the oldest dropped first. */
  @Test
  public void visitedKeepsLast500() {
    RuntimeVars.init(RuntimeEnvironment.getApplication(), prefs);
    VisitedManager visited = new VisitedManager();
    // i runs from 0 to 500 inclusive, giving 501 names, one over the limit; name 0 is the oldest.
    for (int i = 0; i <= 500; i++) {
      visited.add("m.fishki.net/" + i + ".html");
    }
    visited.save();
    // A new manager reads back what save wrote.
    VisitedManager reloaded = new VisitedManager();
    assertEquals(500, reloaded.size());
    assertFalse(reloaded.contains("m.fishki.net/0.html"));
    assertTrue(reloaded.contains("M.fishki.net/500.html"));
  }
}

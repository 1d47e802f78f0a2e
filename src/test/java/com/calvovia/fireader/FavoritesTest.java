/*
 * Drives the favorites feature in three places: the main screen's Favorites section, the article
 * screen's toolbar item, and the store that FavoritesManager reads and saves. Every test first
 * chooses the Russian site version. A test then either clicks menu items on launched screens, or
 * fills the store directly and saves it before a screen starts, so that screen reads what was
 * saved. List contents and the error text are read through the ListViews helpers. Asynchronous
 * loading is awaited with waitUntil rather than asserted at once.
 */
package com.calvovia.fireader;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.calvovia.fireader.classes.Article;
import com.calvovia.fireader.classes.ArticleImage;
import com.calvovia.fireader.classes.FavoritesManager;
import com.calvovia.fireader.classes.PrefManager;
import com.calvovia.fireader.classes.RuntimeVars;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static com.calvovia.fireader.ListViews.error;
import static com.calvovia.fireader.ListViews.section;
import static com.calvovia.fireader.ListViews.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Favorites: the list (J28), add / remove in the article screen (J29), clear (J30), and their store. */
public class FavoritesTest extends AppTest {

  /**
   * The one name used both as the article screen's articleName extra and as the key checked with
   * contains, so adding and removing are judged against the same article.
   */
  private static final String FIRST = "m.fishki.net/1001-first-article.html";

  @Before
  public void russian() {
    // Runs before every test so each screen starts on a chosen site version; MainScreenTest's
    // startGoesToWelcome shows that without one the main screen hands over to the welcome screen.
    chosen(PrefManager.SiteVersion.Russian);
  }

  /** The article screen of the site's first article, once it is loaded. */
  private ArticleActivity article() {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class);
    // launch returns a controller, and get() takes the activity from it; the intent carries only
    // the article name.
    ArticleActivity article = launch(ArticleActivity.class, intent.putExtra("articleName", FIRST)).get();
    // Callers click this item straight after, so they rely on this wait having seen it visible.
    waitUntil(() -> favoritesItem(article).isVisible());
    return article;
  }

  /**
   * Reads the item from the toolbar's own menu; addAndRemove keeps the returned MenuItem and reads
   * its title and icon again after each click.
   */
  private static MenuItem favoritesItem(ArticleActivity article) {
    return ((Toolbar) article.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_favorites);
  }

  /**
   * The main screen's Clear item; clearFavorites expects it visible with one favorite and hidden
   * once the list is cleared.
   */
  private static MenuItem clearItem(MainActivity main) {
    return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_favorites_clear);
  }

  /** J28: Favorites says it is empty; an article added in the article screen then shows in it. */
  @Test
  public void favoritesList() {
    MainActivity main = start(MainActivity.class);
    section(main, R.string.section_favorites);
    // Before anything is added, Favorites shows the empty text in the error area; error returns
    // null while the list itself is shown, so this wait fails if an empty list appears instead.
    waitUntil(() -> main.getString(R.string.favorites_is_empty).equals(error(main)));
    // The article screen is launched while main stays started, and the item's click stores the
    // article.
    shadowOf(article()).clickMenuItem(R.id.action_favorites);
    // Switching to the main section and back opens Favorites afresh after the add, so its rows
    // come from the updated store.
    section(main, R.string.section_main);
    section(main, R.string.section_favorites);
    // count leaves out the footer row, so a size of 1 means exactly one article.
    waitUntil(() -> titles(main).size() == 1);
    assertEquals(Collections.singletonList("Первая статья (2 фото)"), titles(main));
  }

  /** J29: the article screen's favorites item adds and removes the article, its icon and title following. */
  @Test
  public void addAndRemove() {
    ArticleActivity article = article();
    MenuItem item = favoritesItem(article);
    assertEquals(article.getString(R.string.action_favorites_add), item.getTitle().toString());
    // getCreatedFromResId reports which drawable resource the icon was built from, so the plain
    // and active icons can be told apart.
    assertEquals(R.drawable.ic_favorite, shadowOf(item.getIcon()).getCreatedFromResId());
    shadowOf(article).clickMenuItem(R.id.action_favorites);
    assertEquals(article.getString(R.string.action_favorites_remove), item.getTitle().toString());
    assertEquals(R.drawable.ic_favorite_active, shadowOf(item.getIcon()).getCreatedFromResId());
    // A new FavoritesManager reads the store again, so this checks that the click saved the
    // article and did not only change the menu.
    assertTrue(new FavoritesManager().contains(FIRST));
    // The same item clicked again must undo the add: the title goes back to Add and the store no
    // longer holds the article.
    shadowOf(article).clickMenuItem(R.id.action_favorites);
    assertEquals(article.getString(R.string.action_favorites_add), item.getTitle().toString());
    assertFalse(new FavoritesManager().contains(FIRST));
  }

  /** J30 (ISSUE 8): Clear, confirmed, empties Favorites and hides the Clear item (slip S2). */
  @Test
  public void clearFavorites() {
    // The store is filled before any screen starts here, so RuntimeVars is initialised with the
    // test's prefs first.
    RuntimeVars.init(RuntimeEnvironment.getApplication(), prefs);
    FavoritesManager favorites = new FavoritesManager();
    favorites.add(favorite(1));
    // save writes the added article, so the main screen started next finds one favorite.
    favorites.save();
    MainActivity main = start(MainActivity.class);
    section(main, R.string.section_favorites);
    waitUntil(() -> titles(main).size() == 1);
    assertTrue(clearItem(main).isVisible());
    // The click only asks for confirmation; idle lets the dialog appear before getLatestDialog
    // fetches it.
    shadowOf(main).clickMenuItem(R.id.action_favorites_clear);
    idle();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Runs the work queued by the positive button, so the toast, the empty text and the hidden
    // Clear item can be checked.
    idle();
    assertEquals(main.getString(R.string.favorites_cleared), ShadowToast.getTextOfLatestToast());
    assertEquals(main.getString(R.string.favorites_is_empty), error(main));
    assertFalse(clearItem(main).isVisible());
  }

  /** J29 rule: favorites are saved and read back with their details, at most 500, the oldest dropped first. */
  @Test
  public void favoritesKeepLast500() {
    RuntimeVars.init(RuntimeEnvironment.getApplication(), prefs);
    FavoritesManager favorites = new FavoritesManager();
    Article oldest = favorite(0);
    favorites.add(oldest);
    for (int i = 1; i <= 500; i++) {
      favorites.add(favorite(i));
    }
    // 501 articles go in, the oldest first, against a limit of 500, so article 0 is dropped; its
    // in-memory isFavorite is then false.
    assertFalse(oldest.isFavorite);
    favorites.save();
    FavoritesManager reloaded = new FavoritesManager();
    // The reloaded store holds 500 with article 1 first: insertion order is kept and only article
    // 0 went.
    assertEquals(500, reloaded.size());
    Article first = reloaded.get(0);
    // The joined string compares every saved field in one assertion; isFavorite reads true even
    // though favorite() never sets it, so the store marks articles it holds.
    assertEquals("m.fishki.net/1-x.html|Title 1|(1 фото)|Alice|m.fishki.net/upload/1.jpg|true",
        first.name + "|" + first.title + "|" + first.num + "|" + first.author + "|" + first.preview.name + "|" + first.isFavorite);
  }

  /**
   * Builds an unsaved article whose name, title and preview path all carry i, so each field read
   * back traces to one index; num and author are the same for all.
   */
  private static Article favorite(int i) {
    Article article = new Article();
    article.name = "m.fishki.net/" + i + "-x.html";
    article.title = "Title " + i;
    article.num = "(1 фото)";
    article.author = "Alice";
    article.preview = new ArticleImage();
    article.preview.name = "m.fishki.net/upload/" + i + ".jpg";
    return article;
  }
}

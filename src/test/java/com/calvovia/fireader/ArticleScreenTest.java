/*
 * Base of the ArticleActivity tests. start builds the screen while holding the site server's lock,
 * open also waits for the article to load, and signedIn puts a user into prefs beforehand. Rows
 * are reached through item, which scrolls the RecyclerView and runs the looper until the row's
 * holder exists; find, row and shows build on it. commentAs and deleteAs change the site from
 * outside the app, so that a refresh has something new to show.
 */
package com.calvovia.fireader;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.calvovia.fireader.classes.PrefManager;
import com.calvovia.fireader.classes.UserLogin;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

import static org.junit.Assert.fail;

/**
 * Helpers of the article screen's tests: open an article, reach the pages of its pager and the
 * rows of their lists (rows exist only once scrolled into view), sign in, and let another reader
 * comment on the site. A tall screen keeps most rows laid out.
 */
@Config(qualifiers = "h1600dp")
public abstract class ArticleScreenTest extends AppTest {

  protected static final String FIRST = "m.fishki.net/1001-first-article.html";

  /** Glide keeps one disk cache per process, and the app caches articles in it: start empty. */
  @Before
  public void clearDiskCache() {
    // Empties the disk cache in the regular folder under the external cache directory, opened with
    // a 50 MiB limit, so articles cached by an earlier test cannot be shown in place of the site's
    // answer.
    File dir = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "regular");
    DiskLruCacheWrapper.get(dir, 50 * 1024 * 1024).clear();
  }

  /**
   * Opens an article of the Russian site by name; the load goes on in the background. As on a
   * device, the pager lays out (and so creates) its pages before the site answers: the site
   * stand-in, which answers under its own lock, waits until the screen is built.
   */
  protected ArticleActivity start(String name) {
    chosen(PrefManager.SiteVersion.Russian);
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class);
    ArticleActivity activity;
    synchronized (site) {
      // setup lays out the pager and creates its pages while the server is blocked on this
      // monitor, so no answer can arrive before the screen exists.
      activity = Robolectric.buildActivity(ArticleActivity.class, intent.putExtra("articleName", name)).setup().get();
      idle();
    }
    // Once the lock is released the server can answer. This idle runs only what is already posted;
    // callers such as open wait for the load itself.
    idle();
    return activity;
  }

  /** Opens an article and waits until it is loaded. */
  protected ArticleActivity open(String name) {
    ArticleActivity activity = start(name);
    waitUntil(() -> activity.getArticle().isLoaded);
    return activity;
  }

  /**
   * A user who signed in earlier: login and the site's iam id in prefs, as the sign-in stores
   * them. Call it before the first screen: the engine takes the id when it is made.
   */
  protected void signedIn(long userId, String login) {
    UserLogin user = new UserLogin();
    // The stored id is the given number followed by |test, and the password is left empty.
    user.id = userId + "|test";
    user.login = login;
    user.password = "";
    prefs.setUserLogin(user);
  }

  protected static <T extends Fragment> T page(ArticleActivity activity, Class<T> type) {
    T page = fragment(activity, type);
    // Fails with the type's name at once, instead of failing later on a null page.
    if (page == null) throw new AssertionError("no " + type.getSimpleName());
    return page;
  }

  protected static RecyclerView list(ArticleActivity activity, Class<? extends Fragment> type) {
    // Each list page's RecyclerView has the id list inside the fragment's view.
    return (RecyclerView) page(activity, type).getView().findViewById(R.id.list);
  }

  /** The row at a position, scrolled into view. */
  protected static View item(RecyclerView list, int position) {
    // RecyclerView creates holders only for rows in view, so the row is scrolled in first; up to
    // 10 idles give the layout time to happen.
    list.scrollToPosition(position);
    RecyclerView.ViewHolder holder;
    // A result arriving at the end of a frame leaves the list to be laid out once more.
    for (int i = 0; (holder = list.findViewHolderForAdapterPosition(position)) == null && i < 10; i++) idle();
    return holder.itemView;
  }

  /** The position of the first row from the given one that matches. */
  protected static int find(RecyclerView list, int from, Predicate<View> match) {
    // Each row is scrolled into view to be tested, so a search walks the list in order and leaves
    // it at the match.
    for (int i = from; i < list.getAdapter().getItemCount(); i++) {
      if (match.test(item(list, i))) return i;
    }
    // fail always throws; the return below is there only because Java requires the method to
    // return a value.
    fail("no such row");
    return -1;
  }

  /** The first row whose visible texts include one starting with the given text. */
  protected static View row(RecyclerView list, String text) {
    // Matching by prefix lets a test name a row by the start of a longer text, such as a title
    // followed by a photo count.
    return item(list, find(list, 0, view -> texts(view).stream().anyMatch(t -> t.startsWith(text))));
  }

  /** Whether a row's visible texts include one starting with the given text. */
  protected static boolean shows(RecyclerView list, String text) {
    for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
      // Unlike row, reports a missing text by returning false instead of failing.
      if (texts(item(list, i)).stream().anyMatch(t -> t.startsWith(text))) return true;
    }
    return false;
  }

  /** Another reader comments on the site meanwhile. */
  protected static void commentAs(long userId, long articleId, String text) throws Exception {
    // The form field comment holds the URL-encoded text, and the path ends with the article id and
    // 0.
    post(userId, "/comment/save/" + articleId + "/0", "comment=" + URLEncoder.encode(text, "UTF-8"));
  }

  /** Another reader deletes a comment of theirs on the site meanwhile. */
  protected static void deleteAs(long userId, long commentId) throws Exception {
    post(userId, "/comment/delete/" + commentId, "");
  }

  /** A request of another reader, whose cookies are not the app's. */
  private static void post(long userId, String path, String form) throws Exception {
    // The default handler holds the app's session cookies. Clearing it means only the iam cookie
    // set below is sent, so the request counts as the other reader's.
    CookieHandler cookies = CookieHandler.getDefault();
    CookieHandler.setDefault(null);
    // The host name reaches the local server through the JVM proxy that AppTest set up.
    HttpURLConnection connection = (HttpURLConnection) new URL("http://m.fishki.net" + path).openConnection();
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Cookie", "iam=" + userId);
    try (OutputStream out = connection.getOutputStream()) {
      out.write(form.getBytes(StandardCharsets.UTF_8));
    }
    // Reading the whole response waits until the server has handled the post, so the change is on
    // the site when the test goes on.
    connection.getInputStream().readAllBytes();
    // Puts the app's cookie handler back for the rest of the test.
    CookieHandler.setDefault(cookies);
  }
}

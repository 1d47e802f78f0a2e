/*
 * Drives the gallery and article screens through their Save and Share menu items under
 * Robolectric, and checks what reaches the user: permission requests, toasts, files on disk and
 * the chooser intents that get started. Each gallery test builds its screen through gallery(),
 * which picks the Russian site version and passes an image under a fixed upload folder, plus a
 * title and a filename prefix, as extras. The saving tests read the outcome from the latest toast
 * and from files under Vars.PATH_FOR_SAVE_IMAGES. The sharing tests unwrap the ACTION_CHOOSER
 * intent to inspect the ACTION_SEND inside it.
 */
package com.calvovia.fireader;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.calvovia.fireader.classes.ArticleImage;
import com.calvovia.fireader.classes.PrefManager;
import com.calvovia.fireader.classes.Vars;
import com.calvovia.fireader.dialogs.WaitDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Saving and sharing images and texts (BaseMainActivity as the SaveShareController). */
public class SaveShareTest extends AppTest {

  /**
   * Used by every helper to build intents and to look up the strings the screens are expected to
   * show.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Chooses the site version before launching, so the image name and the extras refer to that
   * site. The file argument becomes the last path segment, and the save tests show it joined to
   * the prefix extra by an underscore: "save.jpg" gives "1001-first-article_save.jpg".
   */
  private GalleryActivity gallery(String file) {
    chosen(PrefManager.SiteVersion.Russian);
    ArticleImage image = new ArticleImage();
    image.name = "m.fishki.net/upload/post/1001/" + file;
    Intent intent = new Intent(app, GalleryActivity.class);
    intent.putExtra("articleImage", image);
    intent.putExtra("articleTitle", "Первая статья");
    intent.putExtra("articleImagePrefix", "1001-first-article");
    return launch(GalleryActivity.class, intent).get();
  }

  /**
   * Polls instead of asserting once, because the toast can come after background work.
   * String.valueOf turns a missing toast into "null", so the comparison never throws while
   * waiting.
   */
  private static void toast(String expected) {
    waitUntil(() -> expected.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
  }

  /** J52: Save asks for the storage permission; refused, it says so; granted, the image lands in Pictures/FiReader. */
  @Test
  public void saveImageToPictures() {
    GalleryActivity gallery = gallery("save.jpg");
    shadowOf(gallery).clickMenuItem(R.id.action_save);
    // Request code 1 is the code fed back below, so the denial reaches the same handler that the
    // Save click registered.
    assertEquals(1, shadowOf(gallery).getLastRequestedPermission().requestCode);
    // The denial is delivered by calling the callback directly, and only the refusal toast is
    // expected, with no file.
    gallery.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_DENIED});
    toast(app.getString(R.string.need_permissions_to_save_image));

    // Once the permission is granted to the application, a second Save click goes on to write the
    // file.
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    shadowOf(gallery).clickMenuItem(R.id.action_save);
    toast(app.getString(R.string.image_saved_to_gallery));
    // The saved name is the prefix extra, an underscore and the image's file name.
    File saved = new File(Vars.PATH_FOR_SAVE_IMAGES, "1001-first-article_save.jpg");
    assertTrue(saved.isFile());
    assertTrue(Vars.PATH_FOR_SAVE_IMAGES.endsWith("/Pictures/FiReader/"));
  }

  /** J52: an image not in the cache is fetched from the site behind the wait dialog, then saved. */
  @Test
  public void saveUncachedImageWaits() {
    // A cache size of "0" keeps the image out of the cache, so Save has to fetch it from the site.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_cache_size), "0").commit();
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    GalleryActivity gallery = gallery("wait.jpg");
    synchronized (site) { // the site answers under its lock: the network load waits here
      shadowOf(gallery).clickMenuItem(R.id.action_save);
      // The wait dialog must be seen while the lock is still held. After the block ends the load
      // can finish, and the dialog may already be gone.
      waitUntil(() -> gallery.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof WaitDialog));
    }
    // Releasing the lock lets the fetch complete, and the save then finishes with the same toast
    // as in the cached case.
    toast(app.getString(R.string.image_saved_to_gallery));
    assertTrue(new File(Vars.PATH_FOR_SAVE_IMAGES, "1001-first-article_wait.jpg").isFile());
  }

  /** J53: Share hands the image file to a chooser as an image/* ACTION_SEND. */
  @Test
  public void shareImageAsFile() {
    // A device's storage is mounted; Robolectric's is not until told so.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    GalleryActivity gallery = gallery("share.jpg");
    shadowOf(gallery).clickMenuItem(R.id.action_share);
    // The chooser is started only after background work, so the test waits for a queued activity
    // before taking it.
    waitUntil(() -> shadowOf(gallery).peekNextStartedActivity() != null);
    Intent chooser = shadowOf(gallery).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The chooser carries the real ACTION_SEND intent in EXTRA_INTENT.
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("image/*", send.getType());
    Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
    // The stream URI must point at a file that exists on disk.
    assertTrue(new File(stream.getPath()).isFile());
  }

  /** J54: sharing an article sends its title and address as text/plain through a chooser. */
  @Test
  public void shareArticleAsText() {
    chosen(PrefManager.SiteVersion.Russian);
    Intent intent = new Intent(app, ArticleActivity.class);
    intent.putExtra("articleName", "m.fishki.net/1001-first-article.html");
    ArticleActivity article = launch(ArticleActivity.class, intent).get();
    // Share needs the loaded article, so the test waits until its title has been parsed before
    // clicking.
    waitUntil(() -> "Первая статья".equals(article.getArticle().title));
    shadowOf(article).clickMenuItem(R.id.action_share);
    // Unlike the image share, this chooser is taken at once, with no wait, because the article is
    // already loaded.
    Intent chooser = shadowOf(article).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals(app.getString(R.string.action_share), chooser.getStringExtra(Intent.EXTRA_TITLE));
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("text/plain", send.getType());
    assertEquals("Первая статья", send.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("Первая статья (http://m.fishki.net/1001-first-article.html)",
        send.getStringExtra(Intent.EXTRA_TEXT));
  }
}

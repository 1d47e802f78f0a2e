/*
 * Checks the full-screen image pager: its title, page indicator, zoom undone by Back, bars toggled
 * by taps, reload of a failed image, and playing only the GIF on screen. The gallery helper
 * launches the activity with a list of images and an article title. shown finds the page lined up
 * with the pager's scroll and waits for a drawable in it. Tests then act on that GestureImageView
 * through its controller or touch events. They wait on the drawable, the zoom or the toolbar
 * offset, since image loading and bar animations finish asynchronously.
 */
package com.calvovia.fireader;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.alexvasilkov.gestures.State;
import com.alexvasilkov.gestures.views.GestureImageView;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.calvovia.fireader.classes.ArticleImage;
import com.calvovia.fireader.classes.PrefManager;
import com.calvovia.fireader.classes.RuntimeVars;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The gallery: a pager of full-screen images. Each test uses its own image names, as Glide keeps
 * loaded images for the whole run.
 */
public class GalleryTest extends AppTest {

  private static ArticleImage image(String file) {
    ArticleImage image = new ArticleImage();
    // Only the file name varies between images, and the gallery's title is this last path part, as
    // opensWithImageNameAsTitle checks.
    image.name = "m.fishki.net/upload/post/1001/" + file;
    return image;
  }

  private GalleryActivity gallery(ArticleImage... images) {
    chosen(PrefManager.SiteVersion.Russian);
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class);
    // The images go in as an ArrayList under articleImage; opensWithImageNameAsTitle puts a single
    // image under the same key, so the gallery takes both forms.
    intent.putExtra("articleImage", new ArrayList<>(Arrays.asList(images)));
    intent.putExtra("articleTitle", "Первая статья");
    return launch(GalleryActivity.class, intent).get();
  }

  /** The image view of the page on screen, once an image (or the error image) is in it. */
  private static GestureImageView shown(GalleryActivity gallery) {
    ViewPager pager = gallery.findViewById(R.id.pager);
    for (int i = 0; i < pager.getChildCount(); i++) {
      View page = pager.getChildAt(i);
      // The page on screen is the child whose left edge equals the pager's scroll offset; pages
      // kept beside it sit a page width away. For example, with 480-pixel pages scrolled to 480,
      // only the child at left 480 matches.
      if (page.getLeft() == pager.getScrollX()) {
        GestureImageView image = page.findViewById(R.id.image_view_image);
        // Any drawable ends the wait, the error image included; callers tell a real image from the
        // error image themselves.
        waitUntil(() -> image.getDrawable() != null);
        return image;
      }
    }
    // Reached when no child lines up with the scroll, for example while a page change is still
    // moving.
    throw new AssertionError("no page on screen");
  }

  private static void tap(View view) {
    // The down and the up share one start time and lie 50 ms apart at the same point, so the view
    // reads them as one short tap; both go straight to the view.
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
  }

  /** J66: the gallery opens on the image, titled with its file name, no indicator for one image; no image closes it. */
  @Test
  public void opensWithImageNameAsTitle() {
    chosen(PrefManager.SiteVersion.Russian);
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class);
    // A single ArticleImage rather than a list is put under articleImage here.
    intent.putExtra("articleImage", image("open.jpg"));
    GalleryActivity gallery = launch(GalleryActivity.class, intent).get();
    assertEquals("open.jpg", gallery.getTitle().toString());
    // With one image the indicator is hidden; swipeChangesTitle expects it visible with two.
    assertEquals(View.GONE, gallery.findViewById(R.id.indicator).getVisibility());
    // The error image is one shared drawable, so comparing references tells that the real image
    // loaded.
    assertTrue(shown(gallery).getDrawable() != RuntimeVars.DRAWABLE_ERROR_IMAGE);

    Intent empty = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class);
    empty.putExtra("articleTitle", "Первая статья");
    // Without an articleImage extra the activity is already finishing when launch returns.
    assertTrue(launch(GalleryActivity.class, empty).get().isFinishing());
  }

  /** J67: swiping to the next image puts its name in the title. */
  @Test
  public void swipeChangesTitle() {
    GalleryActivity gallery = gallery(image("swipe1.jpg"), image("swipe2.jpg"));
    assertEquals(View.VISIBLE, gallery.findViewById(R.id.indicator).getVisibility());
    ((ViewPager) gallery.findViewById(R.id.pager)).setCurrentItem(1);
    idle();
    assertEquals("swipe2.jpg", gallery.getTitle().toString());
  }

  /** J68: Back on a zoomed image fits it again; Back on a fitted one closes the gallery. */
  @Test
  public void backUnzoomsThenCloses() {
    GalleryActivity gallery = gallery(image("zoom.jpg"));
    GestureImageView image = shown(gallery);
    // The fitted zoom is recorded first, so the un-zoom can later be compared with it.
    float fit = image.getController().getState().getZoom();
    State zoomed = image.getController().getState().copy();
    // A copy of the state is zoomed to twice the fit around point (100, 100) and set back;
    // updateState then applies it to the view.
    zoomed.zoomTo(fit * 2, 100, 100);
    image.getController().getState().set(zoomed);
    image.getController().updateState();

    gallery.onBackPressed();
    // Back returns to the fitted zoom by animation, so the test waits until the zoom is within
    // 0.001 of the recorded value.
    waitUntil(() -> Math.abs(image.getController().getState().getZoom() - fit) < 0.001f);
    assertFalse(gallery.isFinishing());
    // Only Back on the fitted image finishes the activity.
    gallery.onBackPressed();
    assertTrue(gallery.isFinishing());
  }

  /** J69: the bars hide by themselves; a single tap brings them back, the next hides them. */
  @Test
  public void tapTogglesBars() {
    GalleryActivity gallery = gallery(image("tap.jpg"));
    GestureImageView image = shown(gallery);
    View toolbar = gallery.findViewById(R.id.toolbar);
    // A negative translation means the toolbar has slid up off screen; this first wait shows the
    // bars hide with no touch at all.
    waitUntil(() -> toolbar.getTranslationY() < 0);
    tap(image);
    waitUntil(() -> toolbar.getTranslationY() == 0);
    tap(image);
    waitUntil(() -> toolbar.getTranslationY() < 0);
  }

  /** J66, J70: an image the site fails shows the error image; Refresh loads it again. */
  @Test
  public void refreshReloadsFailedImage() throws Exception {
    // A local server on a free loopback port (port 0) answers every request with status 503 and no
    // body (length -1).
    HttpServer down = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    down.createContext("/", exchange -> {
      exchange.sendResponseHeaders(503, -1);
      exchange.close();
    });
    down.start();
    // Sets the proxy port to the failing server's port, so the gallery's image request gets 503
    // and the error image is shown.
    System.setProperty("http.proxyPort", Integer.toString(down.getAddress().getPort()));
    GalleryActivity gallery = gallery(image("refresh.jpg"));
    GestureImageView image = shown(gallery);
    // assertSame, because the error image is one shared drawable instance.
    assertSame(RuntimeVars.DRAWABLE_ERROR_IMAGE, image.getDrawable());
    // The failing server is stopped and the test site put back as proxy before Refresh, so the
    // reload can succeed.
    down.stop(0);

    site.useAsProxy();
    shadowOf(gallery).clickMenuItem(R.id.action_refresh);
    // Waits for a drawable that is neither null nor the error image, which means the image loaded
    // on the second try.
    waitUntil(() -> image.getDrawable() != null && image.getDrawable() != RuntimeVars.DRAWABLE_ERROR_IMAGE);
  }

  /** J71: only the GIF on screen plays; swiping starts the next one and stops the one left. */
  @Test
  public void onlyShownGifPlays() {
    ArticleImage first = image("play1.gif"), second = image("play2.gif");
    // Both images are flagged animated, so the gallery loads them as GIFs.
    first.isAnimated = second.isAnimated = true;
    GalleryActivity gallery = gallery(first, second);
    ViewPager pager = gallery.findViewById(R.id.pager);
    // Both pages exist as children at once, so the inner loop can also inspect the page that is
    // not on screen.
    assertEquals(2, pager.getChildCount());
    for (int page = 0; page < 2; page++) {
      // false turns off the smooth scroll so the page lands at once; idle runs the page-change
      // handling that starts and stops the GIFs.
      pager.setCurrentItem(page, false);
      idle();
      GestureImageView shown = shown(gallery);
      for (int i = 0; i < 2; i++) {
        GestureImageView image = pager.getChildAt(i).findViewById(R.id.image_view_image);
        waitUntil(() -> image.getDrawable() instanceof GlideDrawable);
        assertTrue(((GlideDrawable) image.getDrawable()).isAnimated());
        // For page 0, image 0 must be running and image 1 stopped; after moving to page 1 it is
        // the other way round, yet both stay animated drawables.
        assertEquals(image == shown, ((GlideDrawable) image.getDrawable()).isRunning());
      }
    }
  }
}

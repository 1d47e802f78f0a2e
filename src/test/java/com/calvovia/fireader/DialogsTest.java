/*
 * Runs the app's dialogs against a site that checks logins, comments and profiles, and each test
 * waits on the text the dialog shows. Sign-in is driven from the drawer header, and add-comment
 * and delete are driven on article 1001 once its comments have loaded. The dialog helper waits for
 * a fragment to attach before taking its AlertDialog, because showing a fragment does not attach
 * it at once. Refusals from the site must keep their dialog open with the site's message, while a
 * profile that fails to load closes with a toast. Profile parsing is checked straight on
 * HtmlMobileParser.
 */
package com.calvovia.fireader;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calvovia.fireader.classes.PrefManager;
import com.calvovia.fireader.classes.Profile;
import com.calvovia.fireader.classes.RuntimeVars;
import com.calvovia.fireader.classes.UserLogin;
import com.calvovia.fireader.dialogs.AddCommentDialog;
import com.calvovia.fireader.dialogs.DeleteCommentDialog;
import com.calvovia.fireader.dialogs.ProfileDialog;
import com.calvovia.fireader.dialogs.SignInDialog;
import com.calvovia.fireader.fragments.CommentsArticleFragment;
import com.calvovia.fireader.parsers.HtmlMobileParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The app's dialogs: sign-in, add and delete comment, profile. */
public class DialogsTest extends AppTest {

  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Stores a saved login directly so that the screens start signed in as user 501 without going
   * through the sign-in dialog.
   */
  private void signedInAsAlice() {
    chosen(PrefManager.SiteVersion.Russian);
    UserLogin alice = new UserLogin();
    alice.id = "501|abcdef";
    alice.login = "alice";
    alice.password = "wonderland";
    prefs.setUserLogin(alice);
  }

  private static AlertDialog dialog(FragmentActivity activity, Class<? extends DialogFragment> type) {
    // A dialog fragment attaches only after the show transaction runs, so the helper waits before
    // reading getDialog.
    waitUntil(() -> fragment(activity, type) != null);
    return (AlertDialog) fragment(activity, type).getDialog();
  }

  private static String text(AlertDialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  /** Article 1001 with its comments on screen. */
  private ArticleActivity articleWithComments() {
    Intent intent = new Intent(app, ArticleActivity.class);
    intent.putExtra("articleName", "m.fishki.net/1001-first-article.html");
    ArticleActivity article = launch(ArticleActivity.class, intent).get();
    // Waiting for comment 8006 ensures the comment list is loaded, and the delete test targets
    // that comment.
    waitUntil(() -> article.getArticle().comments != null
        && article.getArticle().comments.getCommentById(8006, true) != null);
    return article;
  }

  /** J55: the drawer header opens sign-in; a wrong password is refused, the right one closes it and names the user. */
  @Test
  public void signInFromDrawerHeader() {
    chosen(PrefManager.SiteVersion.Russian);
    MainActivity main = start(MainActivity.class);
    main.findViewById(R.id.drawerHeaderSelectable).performClick();
    AlertDialog dialog = dialog(main, SignInDialog.class);
    ((EditText) dialog.findViewById(R.id.editLogin)).setText("alice");
    ((EditText) dialog.findViewById(R.id.editPassword)).setText("alicia");
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    String wrong = app.getString(R.string.sign_in_error_wrong_data);
    waitUntil(() -> wrong.equals(text(dialog, R.id.text)));

    ((EditText) dialog.findViewById(R.id.editPassword)).setText("wonderland");
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitUntil(() -> !dialog.isShowing());
    // After a successful sign-in the drawer header shows the login and the runtime profile id is
    // set to 501.
    assertEquals("alice", ((TextView) main.findViewById(R.id.drawerTitleText)).getText().toString());
    assertEquals(501, RuntimeVars.USER_PROFILE_ID);
  }

  /** J56: OK stays off until there is text; a comment the site refuses keeps the dialog open with the site's message. */
  @Test
  public void addCommentRefusedShowsSiteMessage() {
    signedInAsAlice();
    ArticleActivity article = articleWithComments();
    View fab = fragment(article, CommentsArticleFragment.class).getView().findViewById(R.id.fab);
    waitUntil(() -> fab.getVisibility() == View.VISIBLE);
    fab.performClick();
    AlertDialog dialog = dialog(article, AddCommentDialog.class);
    idle();
    // OK is disabled while the text is empty.
    assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    ((EditText) dialog.findViewById(R.id.editText)).setText("   ");
    assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitUntil(() -> "The comment is empty".equals(text(dialog, R.id.text)));
    assertTrue(dialog.isShowing());
  }

  /** J57: deleting someone else's comment is refused; the dialog shows the site's message. */
  @Test
  public void deleteOthersCommentShowsSiteMessage() {
    signedInAsAlice();
    ArticleActivity article = articleWithComments();
    // Delete shows only on one's own comments: the dialog is opened for Bob's as the comments page opens it.
    DeleteCommentDialog delete = new DeleteCommentDialog();
    Bundle args = new Bundle();
    args.putInt("requestCode", 7);
    args.putString("dialogMessage", app.getString(R.string.confirm_delete_comment));
    args.putLong("commentId", 8006);
    delete.setArguments(args);
    delete.show(article.getSupportFragmentManager(), null);
    AlertDialog dialog = dialog(article, DeleteCommentDialog.class);
    idle();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitUntil(() -> "You cannot delete this comment".equals(text(dialog, R.id.text)));
    assertTrue(dialog.isShowing());
  }

  /** J58: the signed-in user's header opens their profile; an unknown user's profile closes with a toast. */
  @Test
  public void profileShowsUserOrCloses() {
    signedInAsAlice();
    MainActivity main = start(MainActivity.class);
    // When the reader is signed in, the drawer header opens the profile instead of sign-in.
    main.findViewById(R.id.drawerHeaderSelectable).performClick();
    AlertDialog dialog = dialog(main, ProfileDialog.class);
    // The profile panel becomes visible only after loading, so the fields are read after this
    // wait.
    waitUntil(() -> dialog.findViewById(R.id.panelProfile).getVisibility() == View.VISIBLE);
    assertEquals("Alice", text(dialog, R.id.name));
    assertEquals("1234", text(dialog, R.id.rating));
    assertEquals("Москва ● 12.03.2010", text(dialog, R.id.cityAndRegDate));
    // For this user the rating uses the shared big-star drawable as its left compound drawable.
    assertSame(RuntimeVars.DRAWABLE_STAR_BIG,
        ((TextView) dialog.findViewById(R.id.rating)).getCompoundDrawables()[0]);
    dialog.dismiss();
    idle();

    // No profile exists for id 999, so loading fails; idle lets the dialog's dismissal finish
    // before the fragment is checked to be gone.
    main.showProfile(999);
    String error = app.getString(R.string.error_while_loading_profile);
    waitUntil(() -> error.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    idle();
    assertNull(fragment(main, ProfileDialog.class));
  }

  /** J58 rules: a plain star is a DEFAULT rating, a city without a date is all city, a non-numeric id gives no profile. */
  @Test
  public void profileParsing() {
    // This prefix reproduces the nesting the parser expects around a user's name, rating and city.
    String meta = "<div class=\"profile\"><div class=\"main-post\"><div class=\"user-info\">"
        + "<div class=\"user-meta\"><div class=\"newusername\">";
    HtmlMobileParser parser = new HtmlMobileParser();
    Profile bob = parser.parseProfile(meta + "<a class=\"name\" href=\"/profile/502\">Bob</a>"
        + "<div class=\"star\">87</div><strong class=\"city\">Тверь</strong>");
    assertEquals(502, bob.id);
    assertEquals("87", bob.rating);
    // A plain "star" class, with no other marker, gives the DEFAULT rating type.
    assertEquals(Profile.RatingType.DEFAULT, bob.ratingType);
    assertEquals("Тверь", bob.city);
    // With no date after the city, the whole text is the city and regDate stays null.
    assertNull(bob.regDate);
    // The id comes from the number at the end of the profile link, so a non-numeric link yields no
    // profile.
    assertNull(parser.parseProfile(meta + "<a class=\"name\" href=\"/profile/bob\">Bob</a>"));
  }
}

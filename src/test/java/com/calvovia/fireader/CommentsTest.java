/*
 * Drives the article comments page through an ArticleActivity: reading nested comments,
 * refreshing, the cached-content card, paging, adding, replying, deleting and opening profiles.
 * The UI tests find rows by their text, either with a shared find or row lookup or with title,
 * which steps back one row to reach a comment's title row. Server-side changes made through
 * commentAs and deleteAs between opening and acting show what each action reloads. The last two
 * tests call ArticleCommentList and JsonParser directly, without any screen, and pin down merge
 * order and refusal parsing.
 */
package com.calvovia.fireader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calvovia.fireader.classes.ArticleComment;
import com.calvovia.fireader.classes.ArticleCommentList;
import com.calvovia.fireader.classes.RuntimeVars;
import com.calvovia.fireader.dialogs.AddCommentDialog;
import com.calvovia.fireader.dialogs.DeleteCommentDialog;
import com.calvovia.fireader.dialogs.ProfileDialog;
import com.calvovia.fireader.dialogs.SignInDialog;
import com.calvovia.fireader.fragments.CommentsArticleFragment;
import com.calvovia.fireader.parsers.HtmlMobileParser;
import com.calvovia.fireader.parsers.JsonParser;
import com.calvovia.fireader.parsers.ParserHtmlComments;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.calvovia.fireader.classes.ArticleCommentList.OrderType.ASCENDING;
import static com.calvovia.fireader.classes.ArticleCommentList.OrderType.DESCENDING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The comments page: read, refresh, cached-content card, more, add, reply, delete, profile (J44-J51). */
public class CommentsTest extends ArticleScreenTest {

  /**
   * The exact card text; tests check whether it is shown or hidden and use it to find the card's
   * row.
   */
  private static final String CARD = "These comments were loaded from the cache. There may be new ones.";

  private static RecyclerView comments(ArticleActivity activity) {
    return list(activity, CommentsArticleFragment.class);
  }

  /** The title row (author, date, rating) of the comment with the given text. */
  private static View title(RecyclerView list, String text) {
    // In the list, a comment's title row comes directly before its text row, so the match is on
    // the text row and position - 1 is its title. A prefix match is used because a text row may
    // hold more than the quoted words.
    int position = find(list, 0, row -> texts(row).stream().anyMatch(t -> t.startsWith(text)));
    return item(list, position - 1);
  }

  private static int indent(View title) {
    // Nesting is shown only by the left margin of the title view, so 0 means a top-level comment
    // and any positive value means an answer.
    return ((ViewGroup.MarginLayoutParams) title.findViewById(R.id.commentTitle).getLayoutParams()).leftMargin;
  }

  private static int colour(View title, int id) {
    return ((TextView) title.findViewById(id)).getCurrentTextColor();
  }

  private static AlertDialog dialog(DialogFragment fragment) {
    return (AlertDialog) fragment.getDialog();
  }

  /** Types a text into the add-comment dialog and sends it. */
  private static void send(ArticleActivity activity, String text) {
    // Assumes the add-comment dialog is already open, through the FAB or Reply followed by idle,
    // because page looks up an existing fragment.
    AlertDialog dialog = dialog(page(activity, AddCommentDialog.class));
    ((EditText) dialog.findViewById(R.id.editText)).setText(text);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
  }

  /** J44: comments nest by level, ratings and own names are coloured, smileys are pictures. */
  @Test
  public void readsNestedComments() {
    // Signing in as user 501 before opening the page is what lets "Мне понравилось" count as one's
    // own comment and get the brand colour in its author name.
    signedIn(501, "alice");
    RecyclerView list = comments(open(FIRST));
    View parent = title(list, "А где продолжение?");
    assertEquals(0, indent(parent));
    // "Ждём." is an answer under "А где продолжение?", so its title must be indented while its
    // parent's title is not.
    assertTrue(indent(title(list, "Ждём.")) > 0);
    assertEquals(RuntimeVars.RATING_ZERO_COLOR, colour(parent, R.id.commentRating));
    View own = title(list, "Мне понравилось");
    assertEquals("Alice", ((TextView) own.findViewById(R.id.commentAuthor)).getText().toString());
    assertEquals(ContextCompat.getColor(list.getContext(), R.color.brand_color1), colour(own, R.id.commentAuthor));
    assertEquals(RuntimeVars.RATING_BAD_COLOR, colour(own, R.id.commentRating));
    assertEquals(RuntimeVars.RATING_GOOD_COLOR, colour(title(list, "Вторая картинка лучше"), R.id.commentRating));
    // The smiley in the comment text has become exactly one ImageSpan rather than staying as plain
    // characters.
    Spanned smiley = (Spanned) ((TextView) row(list, "Мне понравилось").findViewById(R.id.text)).getText();
    assertEquals(1, smiley.getSpans(0, smiley.length(), ImageSpan.class).length);
  }

  /** J45: no comments offers Refresh; it and a pull load what others wrote meanwhile. */
  @Test
  public void refreshShowsNewComments() throws Exception {
    // Article 1002 has no comments, so the page shows the empty text and a Refresh button instead
    // of a list.
    ArticleActivity activity = open("m.fishki.net/1002-kino-i-kotiki.html");
    View page = page(activity, CommentsArticleFragment.class).getView();
    assertTrue(texts(page).containsAll(Arrays.asList("No comments yet.", "Refresh")));
    // The comment is written on the server after the page has loaded, so it can only appear
    // through the Refresh button.
    commentAs(502, 1002, "First at last");
    page.findViewById(R.id.errorButton).performClick();
    waitUntil(() -> shows(comments(activity), "First at last"));
    commentAs(503, 1002, "Second one");
    // Calling onRefresh directly stands in for a pull gesture and takes the same reload path.
    page(activity, CommentsArticleFragment.class).onRefresh();
    waitUntil(() -> shows(comments(activity), "Second one"));
  }

  /** J46: reopened content offers new comments: Refresh loads them, Dismiss drops the card. */
  @Test
  public void cachedContentCard() throws Exception {
    // A first open loads fresh, so it shows no card.
    assertFalse(shows(comments(open(FIRST)), CARD));
    commentAs(502, 1001, "Written meanwhile");
    // Reopening the same article serves its comments from the cache, which brings up the card even
    // though a new comment now exists on the server.
    ArticleActivity again = open(FIRST);
    row(comments(again), CARD).findViewById(R.id.cardButtonDecline).performClick();
    waitUntil(() -> !shows(comments(again), CARD));
    // Dismiss only drops the card and does not reload, so the comment written meanwhile stays
    // hidden.
    assertFalse(shows(comments(again), "Written meanwhile"));
    ArticleActivity third = open(FIRST);
    // A third open shows the card again, so Dismiss did not stop the card for later opens; Accept
    // reloads, and the card goes away once the new comment is in.
    row(comments(third), CARD).findViewById(R.id.cardButtonAccept).performClick();
    waitUntil(() -> shows(comments(third), "Written meanwhile"));
    assertFalse(shows(comments(third), CARD));
  }

  /** J47: more comments come below the list, older answers above the shown ones. */
  @Test
  public void loadsMoreCommentsAndAnswers() {
    RecyclerView list = comments(open(FIRST));
    // The first page leaves out the oldest top-level comments, and "Первый!" is one of them.
    assertFalse(shows(list, "Первый!"));
    row(list, "Load more comments").findViewById(R.id.next).performClick();
    waitUntil(() -> shows(list, "Первый!"));
    assertTrue(shows(list, "Отличная подборка."));
    // When the extra page is the last one, the button is removed rather than left as a dead row.
    assertFalse(shows(list, "Load more comments"));
    row(list, "Load more answers").findViewById(R.id.next).performClick();
    waitUntil(() -> shows(list, "Скоро будет."));
    // Older answers are inserted above the answers already shown, so the loaded "Скоро будет."
    // must come before "Ждём.".
    int older = find(list, 0, row -> texts(row).contains("Скоро будет."));
    assertTrue(older < find(list, 0, row -> texts(row).contains("Ждём.")));
    assertFalse(shows(list, "Load more answers"));
  }

  /** J47: a failed load of more answers says so. */
  @Test
  public void moreAnswersFailureToast() throws Exception {
    RecyclerView list = comments(open(FIRST));
    // The button is fetched before the deletion, so the click acts on the row that was loaded
    // while comment 8003 still existed.
    View more = row(list, "Load more answers").findViewById(R.id.next);
    // Deleting 8003 on the server makes the answers request for it fail, which is the path that
    // shows the toast.
    deleteAs(504, 8003);
    more.performClick();
    waitUntil(() -> "Could not load comments.".equals(ShadowToast.getTextOfLatestToast()));
    // After a failure the button stays, so the reader can try again.
    assertTrue(shows(list, "Load more answers"));
  }

  private static View fab(ArticleActivity activity) {
    return page(activity, CommentsArticleFragment.class).getView().findViewById(R.id.fab);
  }

  /** Signs in through the dialog the FAB opens for an anonymous reader. */
  private static void signInFromFab(ArticleActivity activity, String login, String password) {
    // An anonymous FAB tap opens SignInDialog rather than the add-comment dialog; idle lets the
    // dialog fragment attach before it is looked up.
    fab(activity).performClick();
    idle();
    AlertDialog signIn = dialog(page(activity, SignInDialog.class));
    ((EditText) signIn.findViewById(R.id.editLogin)).setText(login);
    ((EditText) signIn.findViewById(R.id.editPassword)).setText(password);
    signIn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The dialog closes only after a successful sign-in, so the wait also confirms the credentials
    // were accepted.
    waitUntil(() -> !signIn.isShowing());
  }

  /** J48: the FAB asks an anonymous reader to sign in; signed in, it adds a comment. */
  @Test
  public void fabSignsInThenAddsComment() {
    ArticleActivity activity = open(FIRST);
    // The FAB is visible to anonymous readers as well, because it is their way in to signing in.
    assertEquals(View.VISIBLE, fab(activity).getVisibility());
    signInFromFab(activity, "alice", "wonderland");
    fab(activity).performClick();
    idle();
    send(activity, "My own words");
    RecyclerView list = comments(activity);
    waitUntil(() -> shows(list, "My own words"));
    // A new comment goes to the top of the list, so its title row with the author name is row 0.
    assertEquals(0, find(list, 0, row -> texts(row).contains("Alice")));
  }

  /** J49: Reply shows only when signed in, and the reply appears under its comment. */
  @Test
  public void repliesUnderComment() {
    ArticleActivity activity = open(FIRST);
    RecyclerView list = comments(activity);
    // For an anonymous reader the Reply control is GONE rather than INVISIBLE, so it takes no
    // space.
    assertEquals(View.GONE, title(list, "А где продолжение?").findViewById(R.id.commentReply).getVisibility());
    signInFromFab(activity, "bob", "builder");
    // The title row is looked up again after sign-in because the list rebinds and the Reply
    // control becomes visible.
    View reply = title(list, "А где продолжение?").findViewById(R.id.commentReply);
    assertEquals(View.VISIBLE, reply.getVisibility());
    reply.performClick();
    idle();
    // The dialog title names the author of the parent comment, which shows that the reply is tied
    // to that comment.
    assertTrue(texts(dialog(page(activity, AddCommentDialog.class)).getWindow().getDecorView()).contains("Reply to Dave"));
    send(activity, "Patience");
    waitUntil(() -> shows(list, "Patience"));
    int answer = find(list, 0, row -> texts(row).contains("Patience"));
    // The new reply lands after "Тоже жу.", an existing answer under the same parent, so answers
    // keep ascending order.
    assertTrue(answer > find(list, 0, row -> texts(row).contains("Тоже жду.")));
    // answer - 1 is the reply's title row, and its indent marks the reply as nested.
    assertTrue(indent(item(list, answer - 1)) > 0);
  }

  /** J50: only one's own comment can be deleted, and it is gone after confirming. */
  @Test
  public void deletesOwnComment() {
    signedIn(501, "alice");
    ArticleActivity activity = open(FIRST);
    RecyclerView list = comments(activity);
    // Delete is GONE on other users' comments even when the reader is signed in.
    assertEquals(View.GONE, title(list, "Вторая картинка лучше").findViewById(R.id.commentDelete).getVisibility());
    View delete = title(list, "Мне понравилось").findViewById(R.id.commentDelete);
    assertEquals(View.VISIBLE, delete.getVisibility());
    delete.performClick();
    idle();
    // Nothing is removed until the confirmation dialog's positive button is pressed.
    dialog(page(activity, DeleteCommentDialog.class)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitUntil(() -> !shows(list, "Мне понравилось"));
  }

  /** J51: a commenter's name opens the commenter's profile. */
  @Test
  public void commenterOpensProfile() {
    ArticleActivity activity = open(FIRST);
    title(comments(activity), "А где продолжение?").findViewById(R.id.commentAuthor).performClick();
    idle();
    // The author name passes the commenter's numeric id to ProfileDialog as the "userId" argument.
    assertEquals(504, page(activity, ProfileDialog.class).getArguments().getLong("userId"));
  }

  private static ArticleComment comment(long id) {
    ArticleComment comment = new ArticleComment();
    comment.id = id;
    return comment;
  }

  /**
   * Builds a list in the given order from bare comments that carry only an id, enough for the
   * merge rules, which go by id.
   */
  private static ArticleCommentList list(ArticleCommentList.OrderType order, long... ids) {
    ArticleCommentList list = new ArticleCommentList(order);
    for (long id : ids) list.add(comment(id));
    return list;
  }

  private static List<Long> ids(ArticleCommentList list) {
    List<Long> ids = new ArrayList<>();
    for (ArticleComment comment : list) ids.add(comment.id);
    return ids;
  }

  /** J47, J56: merges keep order: a new comment on top, replies below, older pages at their ends. */
  @Test
  public void commentListMerges() {
    // top holds the first page; posted is what the server returns after posting, with a new 8010
    // on top, 8003 missing and a new answer 8011 under 8006.
    ArticleCommentList top = list(DESCENDING, 8006, 8004, 8003);
    ArticleCommentList posted = list(DESCENDING, 8010, 8006, 8004);
    posted.get(1).answers.add(comment(8011));
    // The merge adds 8010 in front, keeps 8003 even though posted lacks it, and carries 8011 into
    // 8006's answers; index 1 is still 8006 afterwards.
    top.synchronizeWith(posted);
    assertEquals(Arrays.asList(8010L, 8006L, 8004L, 8003L), ids(top));
    assertEquals(Arrays.asList(8011L), ids(top.get(1).answers));
    ArticleCommentList answers = list(ASCENDING, 8007, 8009);
    // For an ascending answer list the merge keeps 8007, does not duplicate 8009 and adds 8012 at
    // the end.
    answers.synchronizeWith(list(ASCENDING, 8009, 8012));
    assertEquals(Arrays.asList(8007L, 8009L, 8012L), ids(answers));
    ArticleCommentList older = list(DESCENDING, 8002, 8001);
    top.hasMore = true;
    // Appending an older page to a descending list adds it at the end and clears hasMore, which is
    // what hides the "Load more comments" row.
    top.append(older);
    assertEquals(Arrays.asList(8010L, 8006L, 8004L, 8003L, 8002L, 8001L), ids(top));
    assertFalse(top.hasMore);
    // For an ascending answer list, older answers go in front, so 8005 comes before 8007.
    answers.append(list(ASCENDING, 8005));
    assertEquals(Arrays.asList(8005L, 8007L, 8009L, 8012L), ids(answers));
  }

  /** J47: a server message is a refusal; a reply without its listed parts is an error. */
  @Test
  public void jsonRefusalsAndMissingKeys() throws Exception {
    JsonParser parser = new JsonParser();
    ParserHtmlComments html = new HtmlMobileParser();
    // A "message" key marks a refusal and its text is returned as it stands; without the key,
    // parseMessage returns null.
    assertEquals("You comment too often", parser.parseMessage("{\"message\": \"You comment too often\"}"));
    assertEquals(null, parser.parseMessage("{}"));
    // A reply with no list keys at all means an empty list, not an error.
    assertEquals(0, parser.parseComments("{}", html).size());
    // Once a key is listed, its entry must exist: 8002 named in list_keys but missing from list
    // throws.
    assertThrows(JSONException.class, () -> parser.parseComments("{\"list_keys\": [8002], \"list\": {}}", html));
    assertThrows(JSONException.class,
        () -> parser.parseAnswers(8003, "{\"answers_keys\": {\"8002\": []}, \"answers\": {}}", html));
    // A reply without the part parseNewCommentInsertId reads is an error, not a zero id.
    assertThrows(JSONException.class, () -> parser.parseNewCommentInsertId("{\"list_keys\": []}"));
  }
}

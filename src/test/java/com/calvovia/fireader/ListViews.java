/*
 * Static helpers that find the main screen's article list and drawer by id, then read them or
 * click them; the screen tests share them. row forces a measure and layout before looking up a
 * position. titles builds on count and row. section clicks a drawer entry and then lets queued
 * work run. error reports the text shown in place of the list.
 */
package com.calvovia.fireader;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Reading and driving the main screen's article list and drawer in tests. */
final class ListViews {

  private ListViews() {
  }

  static RecyclerView list(Activity activity) {
    return activity.findViewById(R.id.articleList);
  }

  /** A view of a list row; the whole list is laid out first (rows exist only after layout). */
  static View row(Activity activity, int position, int id) {
    RecyclerView list = list(activity);
    // An exact size of 480 by 20000 pixels is measured and laid out, so the RecyclerView creates
    // views for as many rows as fit in that height.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 20000);
    View row = list.getLayoutManager().findViewByPosition(position);
    // null when no view exists for the position after layout, for example a row past the laid-out
    // height.
    return row == null ? null : row.findViewById(id);
  }

  /** Article rows of the list shown (the footer row left out). */
  static int count(Activity activity) {
    RecyclerView.Adapter adapter = list(activity).getAdapter();
    // The adapter's last item is the footer, so one is taken off: 3 items mean 2 articles. No
    // adapter yet counts as zero rows.
    return adapter == null ? 0 : adapter.getItemCount() - 1;
  }

  /** The titles of a STANDART list's rows. */
  static List<String> titles(Activity activity) {
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < count(activity); i++) {
      titles.add(((TextView) row(activity, i, R.id.titleText)).getText().toString());
    }
    return titles;
  }

  /** Picks a drawer section by its title. */
  static void section(Activity activity, int title) {
    ViewGroup drawer = activity.findViewById(R.id.drawerList);
    for (int i = 0; i < drawer.getChildCount(); i++) {
      View item = drawer.getChildAt(i);
      // Compares each entry's title with the resource string and clicks the inner item view; every
      // matching entry is clicked, and none if no title matches.
      if (((TextView) item.findViewById(R.id.title)).getText().toString().equals(activity.getString(title))) {
        item.findViewById(R.id.item).performClick();
      }
    }
    // Lets the section change's queued work run before callers inspect the screen.
    AppTest.idle();
  }

  /** The error text shown instead of the list, or null. */
  static String error(Activity activity) {
    // Gives null whenever the error area is not visible, so callers can compare the text or wait
    // on it.
    return activity.findViewById(R.id.error).getVisibility() == View.VISIBLE
        ? ((TextView) activity.findViewById(R.id.errorText)).getText().toString() : null;
  }
}

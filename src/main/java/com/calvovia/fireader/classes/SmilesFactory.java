/*
 * Turns smiley codes inside a Spannable into inline images. Every pattern in the Smiles.Emoticons
 * table is run over the text, and each match gets an ImageSpan of its drawable unless an image
 * span already covers that range.
 */
package com.calvovia.fireader.classes;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ImageSpan;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces smiley codes in text with their images (table in Smiles, filled by initSmiles).
 */
public class SmilesFactory {

  /**
   * Sets an ImageSpan on every smiley code found, skipping ranges that already have an ImageSpan.
   * Returns whether any span was added.
   */
  public static boolean addSmiles(Context context, Spannable spannable) {
    boolean hasChanges = false;
    // Pattern keys compare by identity, so the entries are walked rather than looked up.
    for (Map.Entry<Pattern, Integer> entry : Smiles.Emoticons.entrySet()) {
      Matcher matcher = entry.getKey().matcher(spannable);
      while (matcher.find()) {
        // A range that already shows an image keeps it.
        boolean set =
            spannable.getSpans(matcher.start(), matcher.end(), ImageSpan.class).length == 0;
        if (set) {
          hasChanges = true;
          spannable.setSpan(new ImageSpan(context, entry.getValue()),
              matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
      }
    }
    // Lets the caller skip refreshing the text when nothing was replaced.
    return hasChanges;
  }
}

/*
 * Maps the emoticon codes, each a word between colons, to drawable resources. initSmiles fills the
 * shared Emoticons map once with a literal-match Pattern per code. The map stays empty until it is
 * called.
 */
package com.calvovia.fireader.classes;

import com.calvovia.fireader.R;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class Smiles {

    public static final String ANGEL = ":angel:";
    public static final String COOL = ":cool:";
    public static final String CRYING = ":crying:";
    public static final String EMBARRASSED = ":embarrassed:";
    public static final String FOOT_IN_MOUTH = ":foot_in_mouth:";
    public static final String HAPPY = ":happy:";
    public static final String KISSING = ":kissing:";
    public static final String LAUGHING = ":laughing:";
    public static final String LIPS_ARE_SEALED = ":lips_are_sealed:";
    public static final String MONEY_MOUTH = ":money_mouth:";
    public static final String SAD = ":sad:";
    public static final String SURPRISED = ":surprised:";
    public static final String TONGUE_STICKING_OUT = ":tongue_sticking_out:";
    public static final String UNDECIDED = ":undecided:";
    public static final String WINKING = ":winking:";
    public static final String WTF = ":wtf:";
    public static final String YELLING = ":yelling:";

    /**
     * Keyed by Pattern, which compares by identity, so a freshly compiled pattern will not find an
     * entry. Entries are reached by iterating, and HashMap gives no fixed order among the 17
     * codes.
     */
    public static final Map<Pattern, Integer> Emoticons = new HashMap<>();

    private static void addPattern(Map<Pattern, Integer> map, String smile, int resource) {
        // Pattern.quote makes the whole code match as plain text, whatever characters it contains.
        map.put(Pattern.compile(Pattern.quote(smile)), resource);
    }

    public static void initSmiles() {
        // Filling only an empty map stops repeated calls from recompiling. Because Pattern keys
        // compare by identity, a second fill would otherwise double the 17 entries to 34.
        if (Emoticons.size() <= 0) {
            addPattern(Emoticons, Smiles.ANGEL, R.drawable.emo_im_angel);
            addPattern(Emoticons, Smiles.COOL, R.drawable.emo_im_cool);
            addPattern(Emoticons, Smiles.CRYING, R.drawable.emo_im_crying);
            addPattern(Emoticons, Smiles.EMBARRASSED, R.drawable.emo_im_embarrassed);
            addPattern(Emoticons, Smiles.FOOT_IN_MOUTH, R.drawable.emo_im_foot_in_mouth);
            addPattern(Emoticons, Smiles.HAPPY, R.drawable.emo_im_happy);
            addPattern(Emoticons, Smiles.KISSING, R.drawable.emo_im_kissing);
            addPattern(Emoticons, Smiles.LAUGHING, R.drawable.emo_im_laughing);
            addPattern(Emoticons, Smiles.LIPS_ARE_SEALED, R.drawable.emo_im_lips_are_sealed);
            addPattern(Emoticons, Smiles.MONEY_MOUTH, R.drawable.emo_im_money_mouth);
            addPattern(Emoticons, Smiles.SAD, R.drawable.emo_im_sad);
            addPattern(Emoticons, Smiles.SURPRISED, R.drawable.emo_im_surprised);
            addPattern(Emoticons, Smiles.TONGUE_STICKING_OUT, R.drawable.emo_im_tongue_sticking_out);
            addPattern(Emoticons, Smiles.UNDECIDED, R.drawable.emo_im_undecided);
            addPattern(Emoticons, Smiles.WINKING, R.drawable.emo_im_winking);
            addPattern(Emoticons, Smiles.WTF, R.drawable.emo_im_wtf);
            addPattern(Emoticons, Smiles.YELLING, R.drawable.emo_im_yelling);
        }
    }
}

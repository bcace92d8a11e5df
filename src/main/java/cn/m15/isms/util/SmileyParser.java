package cn.m15.isms.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import cn.m15.isms.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces plain text emoticons like :-) with styled spans in Spannable objects.
 */
public final class SmileyParser {
    public static final int[] SMILEY_RES_IDS = { R.drawable.fetion_smiley_01, R.drawable.fetion_smiley_02,
            R.drawable.fetion_smiley_03, R.drawable.fetion_smiley_04, R.drawable.fetion_smiley_05,
            R.drawable.fetion_smiley_06, R.drawable.fetion_smiley_07, R.drawable.fetion_smiley_08,
            R.drawable.fetion_smiley_09, R.drawable.fetion_smiley_10, R.drawable.fetion_smiley_11,
            R.drawable.fetion_smiley_12, R.drawable.fetion_smiley_13, R.drawable.fetion_smiley_14,
            R.drawable.fetion_smiley_15, R.drawable.fetion_smiley_16, R.drawable.fetion_smiley_17,
            R.drawable.fetion_smiley_18, R.drawable.fetion_smiley_19, R.drawable.fetion_smiley_20,
            R.drawable.fetion_smiley_21, R.drawable.fetion_smiley_22, R.drawable.fetion_smiley_23,
            R.drawable.fetion_smiley_24, R.drawable.fetion_smiley_25, R.drawable.fetion_smiley_26,
            R.drawable.fetion_smiley_27, R.drawable.fetion_smiley_28, R.drawable.fetion_smiley_29,
            R.drawable.fetion_smiley_30, R.drawable.fetion_smiley_31, R.drawable.fetion_smiley_32,
            R.drawable.fetion_smiley_33, R.drawable.fetion_smiley_34, R.drawable.fetion_smiley_35,
            R.drawable.fetion_smiley_36, R.drawable.fetion_smiley_37, R.drawable.fetion_smiley_38,
            R.drawable.fetion_smiley_39, R.drawable.fetion_smiley_40, R.drawable.fetion_smiley_41,
            R.drawable.fetion_smiley_42, R.drawable.fetion_smiley_43, R.drawable.fetion_smiley_44,
            R.drawable.fetion_smiley_45, R.drawable.fetion_smiley_46, R.drawable.fetion_smiley_47,
            R.drawable.fetion_smiley_48, R.drawable.fetion_smiley_49, R.drawable.fetion_smiley_50,
            R.drawable.fetion_smiley_51, R.drawable.fetion_smiley_52 };

    public static final String[] SMILEY_TEXTS = { ":)", ";)", ":|", ":p", ":-o", ":d", ":@", "|o", ":\u2019(", ":(", ":-#", ":&",
            ":\">", "^o)", "8-)", "(f)", "(w)", "(c)", "(k)", "(l)", "(u)", "(r)", "(s)", "(i)", "(d)", "(&)", "(@)",
            "(co)", "(g)", "(h)", "(^)", "(o)", "(mp)", "(y)", "(#)", "(sn)", "(st)", "(*)", "8o|", "(8)", "({)", "(})",
            "(um)", ":-/", ">:)", ":b", ":s", "*-:)", ")-|", "o:)", ":?", "(b)" };

    private static SmileyParser instance;
    private final Context context;
    private final HashMap /* <String,Integer> */smileyToRes;
    private final Pattern smileyPattern;

    public static SmileyParser getInstance() {
        return instance;
    }

    public static void init(final Context context) {
        instance = new SmileyParser(context);
    }

    private SmileyParser(Context context) {
        this.context = context;
        smileyToRes = buildSmileyMap();
        smileyPattern = buildPattern();
    }

    /**
     * Builds the hashtable we use for mapping the string version of a smiley (e.g. ":-)") to a resource ID for the
     * icon version.
     */
    private static HashMap buildSmileyMap() {
        if (SMILEY_RES_IDS.length != SMILEY_TEXTS.length) {
            throw new IllegalStateException("Smiley resource ID/text mismatch");
        }

        HashMap smileyToRes = new HashMap(SMILEY_TEXTS.length);
        for (int i = 0; i < SMILEY_TEXTS.length; i++) {
            smileyToRes.put(SMILEY_TEXTS[i], SMILEY_RES_IDS[i]);
        }
        return smileyToRes;
    }

    /**
     * Builds a regular expression that matches any smiley from the given list.
     */
    private static Pattern buildPattern() {
        // Set the StringBuilder capacity with enough space for 2-char
        // emoticons, plus separaters.
        StringBuilder patternString = new StringBuilder(SMILEY_TEXTS.length * 3);

        // Build a regex that looks like (:-)|:-(|...), but escaping the smilies
        // properly so they will be interpreted literally by the regex matcher.
        patternString.append('(');
        for (String s : SMILEY_TEXTS) {
            patternString.append(Pattern.quote(s));
            patternString.append('|');
        }
        // Replace the extra '|' with a ')'
        patternString.replace(patternString.length() - 1, patternString.length(), ")");

        return Pattern.compile(patternString.toString());
    }

    /**
     * Adds ImageSpans to a CharSequence that replace textual emoticons such as :-) with a graphical version.
     *
     * @param text
     *            A CharSequence possibly containing emoticons
     * @return A CharSequence annotated with ImageSpans covering any recognized emoticons.
     */
    public CharSequence addSmileys(final String text) {
        String smileyText = text.toLowerCase();
        SpannableStringBuilder builder = new SpannableStringBuilder(text);

        final Matcher matcher = smileyPattern.matcher(smileyText);

        while (matcher.find()) {
            final int smileyResId = ((Integer) smileyToRes.get(matcher.group())).intValue();

            builder.setSpan(new ImageSpan(context, smileyResId), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return builder;
    }
}

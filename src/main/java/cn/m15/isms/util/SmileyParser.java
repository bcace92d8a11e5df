package cn.m15.isms.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces plain text emoticons like :-) with styled spans in Spannable objects.
 */
public final class SmileyParser {
    public static final int[] SMILEY_RES_IDS = { 2130837579, 2130837580, 2130837581, 2130837582, 2130837583,
            2130837584, 2130837585, 2130837586, 2130837587, 2130837588, 2130837589, 2130837590, 2130837591,
            2130837592, 2130837593, 2130837594, 2130837595, 2130837596, 2130837597, 2130837598, 2130837599,
            2130837600, 2130837601, 2130837602, 2130837603, 2130837604, 2130837605, 2130837606, 2130837607,
            2130837608, 2130837609, 2130837610, 2130837611, 2130837612, 2130837613, 2130837614, 2130837615,
            2130837616, 2130837617, 2130837618, 2130837619, 2130837620, 2130837621, 2130837622, 2130837623,
            2130837624, 2130837625, 2130837626, 2130837627, 2130837628, 2130837629, 2130837630 };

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

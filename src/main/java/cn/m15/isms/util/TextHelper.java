package cn.m15.isms.util;

/**
 * Turns a stored message body into the text shown and linkified in menus.
 */
public final class TextHelper {
    private TextHelper() {
    }

    public static CharSequence toDisplayText(String body) {
        return body == null ? "" : body;
    }
}

package cn.m15.isms.util;

import java.text.Normalizer;

/**
 * 字符串工具类.
 */
public final class StringUtil {
    private StringUtil() {
    }

    /**
     * The comparable form of a text: full-width forms folded to their plain ones (NFKC) and all
     * white space removed; null gives "".
     */
    public static String normalize(String text) {
        if (text == null) {
            return "";
        }
        return Normalizer.normalize(text, Normalizer.Form.NFKC).replaceAll("\\s+", "");
    }
}

/*
 * Formats log lines with String.format and writes them at debug or error level under the "iSMS"
 * tag. Before formatting, each String[] argument is turned into bracketed text, and the calling
 * thread's id is prefixed to the message.
 */
package cn.m15.isms;

import android.util.Log;

/**
 * 简单Log工具类.
 */
public final class IsmsLog {
    /**
     * Rewrites the args array in place; e.g. {new String[]{"a","b"}} with "%s" gives "[a, b]", an
     * empty array gives "[]", and the result reads "[<threadId>] [a, b]".
     */
    private static String formatMessage(String format, Object... args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof String[]) {
                String[] strs = (String[]) args[i];
                String str = "[]";
                if (strs.length != 0) {
                    StringBuilder sb = new StringBuilder("[");
                    for (int j = 0; j < strs.length - 1; j++) {
                        sb.append(strs[j]).append(", ");
                    }
                    sb.append(strs[strs.length - 1]).append("]");
                    str = sb.toString();
                }
                args[i] = str;
            }
        }
        String msg = String.format(format, args);
        return "[" + Thread.currentThread().getId() + "] " + msg;
    }

    public static void debug(String format, Object... args) {
        Log.d("iSMS", formatMessage(format, args));
    }

    public static void error(String format, Object... args) {
        Log.e("iSMS", formatMessage(format, args));
    }

}

/*
 * String helpers that treat the literal text "null" like an empty string.
 */
package tv.dalvorio.dalvorio.utils;

import android.text.TextUtils;

public class StringUtils {
    public static String[] extractArray(String str) {
        // Drops the first and last characters, then splits on a comma plus whitespace: "[a, b]"
        // gives {"a", "b"}.
        return (str.substring(1, str.length() - 1)).split(",\\s");
    }

    public static String nonEmpty(String s) {
        return TextUtils.isEmpty(s) || "null".equals(s) ? null : s;
    }

    public static boolean isEmpty(String s) {
        return TextUtils.isEmpty(s) || "null".equals(s);
    }
}

/*
 * Converts primitive numbers to strings and back, and tests or trims text. The parse helpers never
 * throw on blank or malformed input and fall back to zero. parseIndexes and joinIndexes are a
 * matched pair that turn an int array into comma-separated text and back.
 */
package com.dranevex.zhiwang.util;

import android.text.TextUtils;

public class StringUtil {
    public static String intToString(int value) {
        return String.valueOf(value);
    }

    public static String floatToString(float value) {
        return String.valueOf(value);
    }

    public static String doubleToString(double value) {
        return String.valueOf(value);
    }

    public static String longToString(long value) {
        return String.valueOf(value);
    }

    /**
     * Trims before parsing, so " 42 " gives 42. Null, empty, "abc" or a value beyond int range all
     * give 0, so callers cannot tell a real zero from bad input.
     */
    public static int parseIntOrZero(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static float parseFloatOrZero(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0.0f;
        }
        try {
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return 0.0f;
        }
    }

    /**
     * Accepts whatever Double.parseDouble does after trimming, so "1e3" gives 1000.0.
     */
    public static double parseDoubleOrZero(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0.0d;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0.0d;
        }
    }

    public static long parseLongOrZero(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String objectToString(Object value) {
        return value == null ? "" : value.toString();
    }

    public static String ensureLeadingZero(String value) {
        // Null or empty becomes "0" and ".5" becomes "0.5". Any other text, including "-.5", is
        // returned unchanged.
        return TextUtils.isEmpty(value) ? "0" : value.startsWith(".") ? "0" + value : value;
    }

    public static String concatNonEmpty(CharSequence... args) {
        StringBuilder builder = new StringBuilder();
        for (CharSequence sequence : args) {
            if (!TextUtils.isEmpty(sequence)) {
                builder.append(sequence);
            }
        }
        return builder.toString();
    }

    public static boolean isHttpUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return url.startsWith("http://") || url.startsWith("https://") || url.startsWith("weixin://");
    }

    /**
     * Empty text is not digits-only. Character.isDigit also accepts non-ASCII digits, and any
     * single non-digit clears the result.
     */
    public static boolean isDigitsOnly(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        boolean result = true;
        for (int i = 0; i < value.length(); ++i) {
            char c = value.charAt(i);
            result &= Character.isDigit(c);
        }
        return result;
    }

    public static String ellipsize(String source, int maxLen) {
        if (TextUtils.isEmpty(source)) {
            return "";
        }
        maxLen = maxLen < 0 ? 0 : maxLen;
        // With maxLen 3, "abcdef" becomes "abc...", so the result can be three characters longer
        // than maxLen. A negative maxLen is first raised to 0, which gives just "...".
        return source.length() > maxLen ? source.substring(0, maxLen) + "..." : source;
    }

    public static boolean isJsonObject(String str) {
        // Only the first and last characters are checked, so "{x}" passes. str must not be null.
        return str.startsWith("{") && str.endsWith("}");
    }

    /** The selected option indexes stored as "0,2": {0, 2}; empty or unreadable parts are skipped. */
    public static int[] parseIndexes(String text) {
        if (TextUtils.isEmpty(text)) {
            return new int[0];
        }
        String[] parts = text.split(",");
        int[] indexes = new int[parts.length];
        int count = 0;
        // count advances only when a part parses, so slots stay packed. For "1,,x,3" the parts ""
        // and "x" fail and the result is {1, 3}.
        for (String part : parts) {
            try {
                indexes[count] = Integer.parseInt(part.trim());
                count++;
            } catch (NumberFormatException e) {
                // skipped
            }
        }
        int[] result = new int[count];
        // Copies only the filled prefix, so skipped parts leave no trailing zeros.
        System.arraycopy(indexes, 0, result, 0, count);
        return result;
    }

    /** The indexes in the form parseIndexes reads. */
    public static String joinIndexes(int... indexes) {
        StringBuilder sb = new StringBuilder();
        for (int index : indexes) {
            // A comma goes before every index but the first, so (0, 2) gives "0,2" and no
            // arguments give "".
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(index);
        }
        return sb.toString();
    }
}

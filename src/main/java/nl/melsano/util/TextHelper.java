/*
 * Static text helpers: a blank check and an equality test that both ignore surrounding whitespace,
 * and a splitter for ";;"-separated lists. Both trimming checks rely on a private trim that works
 * on any CharSequence.
 */
package nl.melsano.util;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

public final class TextHelper {

    /**
     * Null, empty and whitespace-only text, such as "  ", all count as blank.
     */
    public static boolean isBlank(CharSequence value) {
        return (value == null) || trim(value).length() == 0;
    }

    /**
     * The same reference, including two nulls, is equal; exactly one null is not equal. Otherwise
     * the trimmed values are compared character by character, so " ab " equals "ab".
     */
    public static boolean equalsIgnoringTrim(CharSequence value, CharSequence another) {
        if (value == another) {
            return true;
        }
        if (value == null || another == null) {
            return false;
        }
        value = trim(value);
        another = trim(another);
        int length = value.length();
        if (length != another.length()) {
            return false;
        }
        if (value instanceof String && another instanceof String) {
            return value.equals(another);
        }
        for (int i = 0; i < length; i++) {
            if (value.charAt(i) != another.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Strips every character with code at or below a space from both ends, as String.trim does.
     * When nothing is removed, it returns the same instance instead of a copy.
     */
    private static CharSequence trim(CharSequence text) {
        int start = 0;
        int length = text.length();

        while ((start < length) && (text.charAt(start) <= ' ')) {
            start++;
        }
        while ((start < length) && (text.charAt(length - 1) <= ' ')) {
            length--;
        }
        return ((start > 0) || (length < text.length())) ? text.subSequence(start, length) : text;
    }

    /**
     * Empty input gives an empty list. The list is fixed-size, so add and remove throw.
     */
    public static List<String> splitItems(String itemString){
        String[] items = TextUtils.split(itemString, ";;");
        return Arrays.asList(items);
    }
}

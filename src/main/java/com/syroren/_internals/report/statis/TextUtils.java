/*
 * Null-tolerant string tests: null counts as empty, and isBlank also treats whitespace-only text
 * as blank.
 */
package com.syroren._internals.report.statis;

public class TextUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }
}

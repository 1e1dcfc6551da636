/*
 * Null-safe equality: two nulls are equal, and null never equals a non-null value.
 */
package com.syroren._internals.utility;

public class Objects {
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}

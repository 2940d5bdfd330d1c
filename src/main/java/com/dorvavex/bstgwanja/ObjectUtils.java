/*
 * Null-safe object comparison.
 */
package com.dorvavex.bstgwanja;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Null-safe equality.
     */
    public static boolean equal(Object a, Object b) {
        // Two nulls are equal; null and non-null never are.
        return a == null ? b == null : a.equals(b);
    }
}

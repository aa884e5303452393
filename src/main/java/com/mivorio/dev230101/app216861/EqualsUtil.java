/*
 * Compares two objects for equality, counting two nulls as equal.
 */
package com.mivorio.dev230101.app216861;

final class EqualsUtil {

    private EqualsUtil() {
    }

    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}

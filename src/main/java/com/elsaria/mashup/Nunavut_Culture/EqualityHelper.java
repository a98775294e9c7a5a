/*
 * Null-safe equality: two nulls are equal; otherwise the first object's equals decides.
 */
package com.elsaria.mashup.Nunavut_Culture;

public final class EqualityHelper {

    private EqualityHelper() {
    }

    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}

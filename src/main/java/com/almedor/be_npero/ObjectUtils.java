package com.almedor.be_npero;

final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal, a null and a non-null are not.
     */
    static boolean equal(Object a, Object b) {
        // a == b covers two nulls and the same instance before equals is called.
        return a == b || (a != null && a.equals(b));
    }
}

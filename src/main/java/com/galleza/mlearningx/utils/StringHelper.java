/*
 * Null-safe emptiness test; a string of only whitespace counts as non-empty.
 */
package com.galleza.mlearningx.utils;

public final class StringHelper {

    private StringHelper() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}

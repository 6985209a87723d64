package com.galleza.mlearningx.utils;

public final class NumberUtils {

    private NumberUtils() {
    }

    /**
     * The number in s, or 0 when s is null or not a number.
     */
    public static int getIntOrZero(String s) {
        if (s == null) return 0;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static long getLongOrZero(String s) {
        if (s == null) return 0;
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

// Stand-in for the kr.imgtech zoneplayer library (not served by any registry): util.StringUtil, blank checks.
package kr.imgtech.lib.zoneplayer.util;

public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Null, empty and whitespace-only strings are blank.
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }
}

/*
 * Reads string and integer resources through the App instance, so callers need no Context.
 */
package com.galleza.mlearningx.utils;

import com.galleza.mlearningx.App;

public final class ResUtils {

    private ResUtils() {
    }

    public static String getString(int resId, Object... formatArgs) {
        return App.i().getString(resId, formatArgs);
    }

    public static int getInteger(int resId) {
        return App.i().getResources().getInteger(resId);
    }
}

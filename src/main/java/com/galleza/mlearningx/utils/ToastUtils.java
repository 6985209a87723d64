/*
 * Shows short toasts from a resource id or from text. The resource form resolves the string on the
 * caller's thread and then uses the text form. The debug variants show a toast only when
 * App.debuggable is set, and the variant without a Context uses the App instance.
 */
package com.galleza.mlearningx.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.galleza.mlearningx.App;

/**
 * Toasts, shown on the main thread whichever thread asks.
 */
public final class ToastUtils {

    private ToastUtils() {
    }

    public static void showToast(Context context, int resId) {
        showToast(context, context.getString(resId));
    }

    public static void showToast(Context context, String message) {
        Runnable show = () -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        // On the main thread the toast is shown at once. From any other thread it is queued, so it
        // appears after the main thread's current work.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }

    /**
     * Shown only in debuggable builds.
     */
    public static void debugToast(Context context, String message) {
        if (App.debuggable) {
            showToast(context, message);
        }
    }

    public static void debugToast(String message) {
        debugToast(App.i(), message);
    }
}

/*
 * Static helpers over the application's current Configuration and an activity's requested
 * orientation: two queries classify the screen, and two setters either map the stored
 * orientation-lock index onto a sensor-based orientation constant or let the sensor turn the
 * screen freely.
 */
package com.galleza.mlearningx.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.storage.pref.P;

public final class WindowUtils {

    private WindowUtils() {
    }

    /**
     * Large or extra-large screen (a tablet).
     */
    public static boolean isLargeScreen() {
        // The mask keeps only the size bits of screenLayout, so LARGE and XLARGE pass the
        // comparison below, while SMALL, NORMAL and UNDEFINED do not.
        int size = App.i().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isPortrait() {
        // Anything other than landscape, including an undefined orientation, counts as portrait.
        return App.i().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Applies the orientation-lock setting: 0 free, 1 portrait, 2 landscape (either way up).
     */
    public static void setRequestedOrientationSettings(Activity activity) {
        int orientation;
        switch (P.settings().getOrientationLockIndex()) {
            case 1:
                orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                break;
            case 2:
                orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                break;
            case 0:
            default:
                orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                break;
        }
        // Skips the call when the activity already requests this orientation.
        if (activity.getRequestedOrientation() != orientation) {
            activity.setRequestedOrientation(orientation);
        }
    }

    /**
     * Turns with the sensor regardless of the orientation-lock setting.
     */
    public static void setRequestedOrientationCompatSensor(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }
}

package com.galleza.mlearningx.utils;

import android.content.Context;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatDelegate;

import com.galleza.mlearningx.storage.pref.P;

/**
 * Applies the theme setting (P.settings().getTheme(): 0 follows the system, 1 light, 2 dark).
 */
public final class ThemeUtils {

    private static final int THEME_AUTO = 0;
    private static final int THEME_LIGHT = 1;
    private static final int THEME_DARK = 2;

    private static Context context;

    private ThemeUtils() {
    }

    public static void init(Context context) {
        ThemeUtils.context = context.getApplicationContext();
    }

    public static void updateTheme() {
        switch (P.settings().getTheme()) {
            case THEME_LIGHT:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case THEME_DARK:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case THEME_AUTO:
            default:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
        }
    }

    /**
     * Dark when the setting says dark, or it follows the system and the system is in night mode.
     */
    public static boolean isDarkTheme() {
        switch (P.settings().getTheme()) {
            case THEME_LIGHT:
                return false;
            case THEME_DARK:
                return true;
            case THEME_AUTO:
            default:
                int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                return nightMode == Configuration.UI_MODE_NIGHT_YES;
        }
    }

    /**
     * True when the theme is no longer the one an activity was created with.
     */
    public static boolean themeChanged(boolean wasDark) {
        return isDarkTheme() != wasDark;
    }
}

/*
 * Runs the versioned preference migrations in ascending order; each reads the version stored by
 * the one before.
 */
package com.galleza.mlearningx.data.compatibility;

public class AppUpdater {

    public static void update() {
        Version26Updater.safeUpdate();
        Version29Updater.safeUpdate();
        Version30Updater.safeUpdate();
    }

    public static int getAppVersion() {
        return 26;
    }

}

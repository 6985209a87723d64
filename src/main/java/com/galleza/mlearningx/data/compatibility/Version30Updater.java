/*
 * Deletes the notification channel named notify_channel_download on Android O or newer and records
 * version 30.
 */
package com.galleza.mlearningx.data.compatibility;

import android.os.Build;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.storage.pref.P;
import com.galleza.mlearningx.utils.NotifyChannels;

import timber.log.Timber;

class Version30Updater {

    private static final int UPDATER_VERSION = 30;

    private static void update() {
        // Notification channels exist from API 26, so older devices skip the deletion but still
        // get 30 stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotifyChannels.delete(App.i(), "notify_channel_download");
        }
    }

    static void safeUpdate() {
        try {
            int lastVersion = P.settings().getAppVersion();

            // There is no lower bound here, so a stored 0 also runs; 0 or 29 becomes 30, and once
            // 30 is stored none of the three updaters run again.
            if (lastVersion < UPDATER_VERSION) {
                update();
                // Update the appVersion.
                P.settings().putAppVersion(UPDATER_VERSION);
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }

}

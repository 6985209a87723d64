/*
 * Rewrites decoder mode 5 to 4 when the stored app version is between 1 and 28, then stores 29.
 */
package com.galleza.mlearningx.data.compatibility;

import com.galleza.mlearningx.storage.pref.P;

import timber.log.Timber;

class Version29Updater {

    private static final int UPDATER_VERSION = 29;

    private static void update() {

        // Decoder mode 5 is remapped to 4.
        if(P.player().getDecoderMode() == 5) {
           P.player().putDecoderMode(4);
        }
    }

    static void safeUpdate() {
        try {
            int currVersion = AppUpdater.getAppVersion();
            int lastVersion = P.settings().getAppVersion();

            // Runs right after Version26Updater, so a stored 20 becomes 26 there and then
            // qualifies here; the inner check passes because getAppVersion() returns 26.
            if (lastVersion > 0 && lastVersion < UPDATER_VERSION) {
                if (currVersion <= UPDATER_VERSION) {
                    // Run the update code.
                    update();
                    // Update the appVersion.
                    P.settings().putAppVersion(UPDATER_VERSION);
                }
            }
        } catch (Exception e) {
            // Failures are logged and the stored version stays unchanged.
            Timber.e(e);
        }
    }

}

/*
 * Migrates stored player decoder mode numbers when the recorded app version is between 1 and 25,
 * then records 26 so it runs once. Later updaters read that stored value and continue the chain.
 */
package com.galleza.mlearningx.data.compatibility;

import com.galleza.mlearningx.storage.pref.P;

import timber.log.Timber;

class Version26Updater {

    private static final int UPDATER_VERSION = 26;

    /**
     * Example: a stored 3 is not a listed case and becomes 5, which Version29Updater then turns
     * into 4.
     */
    private static void update() {

        // Remap decoder modes stored by older versions; unknown modes fall back to 5.
        switch (P.player().getDecoderMode()) {
            case 0:
                P.player().putDecoderMode(2);
                break;
            case 1:
                P.player().putDecoderMode(0);
                break;
            case 2:
                P.player().putDecoderMode(1);
                break;
            case 4:
                P.player().putDecoderMode(3);
                break;
            default:
                P.player().putDecoderMode(5);
                break;
        }
    }

    static void safeUpdate() {
        try {
            int currVersion = AppUpdater.getAppVersion();
            int lastVersion = P.settings().getAppVersion();

            // A stored 0 is skipped; a stored 20 remaps and then stores 26; a stored 26 or more
            // skips.
            if (lastVersion > 0 && lastVersion < UPDATER_VERSION) {
                // AppUpdater.getAppVersion() returns 26, so this check passes.
                if (currVersion <= UPDATER_VERSION) {
                    // Run the update code.
                    update();
                    // Update the appVersion.
                    P.settings().putAppVersion(UPDATER_VERSION);
                }
            }
        } catch (Exception e) {
            // The exception is logged and swallowed without writing the version, so the migration
            // is tried again on the next call.
            Timber.e(e);
        }
    }

}

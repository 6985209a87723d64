/*
 * Stores one long, the time of the last rate update, in "offline.pref", and logs each read and
 * write with Timber.
 */
package com.galleza.mlearningx.storage.pref;

import android.content.SharedPreferences;

import timber.log.Timber;

public final class Offline {
    private static final String LAST_RATE_UPDATE_TIME = "lrut";

    private SharedPreferences pref = null;

    private SharedPreferences.Editor editor = null;

    public void putLastRateUpdateTime(long time) {
        getEditor().putLong(LAST_RATE_UPDATE_TIME, time);
        Timber.v("LastRateUpdateTime: %s", time);
        getEditor().commit();
    }

    public long getLastRateUpdateTime() {
        // With nothing stored, the default is the current time, so a first read reports now
        // instead of 0.
        long time = getPref().getLong(LAST_RATE_UPDATE_TIME, System.currentTimeMillis());
        Timber.v("LastRateUpdateTime: %s", time);
        return time;
    }

    /**
     * The Editor is created once and reused for every later write.
     */
    private SharedPreferences.Editor getEditor() {
        if (editor == null) {
            editor = P.getPref(prefFileName()).edit();
        }
        return editor;
    }

    private SharedPreferences getPref() {
        if (pref == null) {
            pref = P.getPref(prefFileName());
        }
        return pref;
    }

    private String prefFileName() {
        return "offline.pref";
    }
}

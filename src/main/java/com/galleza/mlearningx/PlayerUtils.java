/*
 * Pushes the app's playback settings into the player library's ConfigurationManager, always
 * passing the App instance as context. init, called from App.onCreate, applies fixed values (error
 * notice on, 4x rate allowed, the study-time period, home key close off, seek loading off) and
 * values read from P's settings and player preferences. It then seeds the default
 * SharedPreferences key "player_mode_2" with 1, but only when that key is absent. The other
 * setters let callers change single settings later.
 */
package com.galleza.mlearningx;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galleza.mlearningx.net.UrlHelper;
import com.galleza.mlearningx.services.StudyTimeReceiver;
import com.galleza.mlearningx.storage.pref.P;

import kr.imgtech.lib.zoneplayer.util.ConfigurationManager;

public class PlayerUtils {
    public static void init(Context context) {
        // Turning the notice on also stores the play-guide page URL built by UrlHelper.
        setErrorNoticeOn(true);
        setUseExtSDCard(P.settings().useExtSDCard());
        setAllowRate4x(true);
        // The Wi-Fi-only flag is the inverse of the data setting: data enabled true gives Wi-Fi
        // only false.
        setWiFiOnly(!P.settings().getDataEnabled());
        setRotation(P.settings().getRotation());
        setStudyTimePeriod(StudyTimeReceiver.STUDY_TIME_PERIOD);
        setHomeKeyClose(false);
        setScreenOffPlay(P.player().isBackgroundPlayback());
        setIsSeekLoading(false);

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = p.edit();

        // -1 marks a missing key, so any stored value, including 0, is kept as it is.
        if (p.getInt("player_mode_2", -1) == -1) {
            // 저장된 플레이어 모드가 없으면 기본값을 저장한다
            e.putInt("player_mode_2", 1);
        }

        // apply is asynchronous. It runs even when nothing was put, in which case it writes no
        // change.
        e.apply();
    }

    public static void setUseExtSDCard(boolean bool) {
        ConfigurationManager.setUseExtSDCard(getContext(), bool);
    }

    public static void setFastSeekTime(int time) {
        ConfigurationManager.setFastSeekTime(getContext(), time);
    }

    public static void setAllowRate4x(boolean bool) {
        ConfigurationManager.setAllowRate4x(getContext(), bool);
    }

    public static void setWiFiOnly(boolean bool) {
        ConfigurationManager.setWiFiOnly(getContext(), bool);
    }

    public static void setRotation(int rotation) {
        ConfigurationManager.setRotation(getContext(), rotation);
    }

    public static void setStudyTimePeriod(int period) {
        ConfigurationManager.setStudyTimePeriod(getContext(), period);
    }

    private static void setHomeKeyClose(boolean bool) {
        ConfigurationManager.setHomeKeyClose(getContext(), bool);
    }

    public static void setScreenOffPlay(boolean bool) {
        ConfigurationManager.setScreenOffPlay(getContext(), bool);
    }

    public static void setDecoderMode(int mode) {
        ConfigurationManager.setDecoderMode(getContext(), mode);
    }

    public static int getDecoderMode() {
        return ConfigurationManager.getDecoderMode(getContext());
    }

    private static void setErrorNoticeOn(boolean bool) {
        // The URL is set only when the notice is turned on. Turning it off leaves any earlier URL
        // in place.
        if (bool) {
            String url = UrlHelper.getMLXUrl(UrlHelper.getMLXPlayGuidePage());
            ConfigurationManager.setErrorNoticeUrl(getContext(), url);
        }

        ConfigurationManager.setErrorNoticeOn(getContext(), bool);
    }

    public static void setIsSeekLoading(boolean value) {
        ConfigurationManager.setIsSeekLoading(getContext(), value);
    }

    private static Context getContext() {
        // Returns the static App instance, so these setters need App to have been constructed.
        return App.i();
    }
}

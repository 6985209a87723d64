// Stand-in for the kr.imgtech zoneplayer library (not served by any registry): util.ConfigurationManager, the player settings in SharedPreferences.
package kr.imgtech.lib.zoneplayer.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player's settings, kept in the "zoneplayer.pref" preferences file. Each setter commits.
 */
public final class ConfigurationManager {
    private static final String PREF_NAME = "zoneplayer.pref";

    private ConfigurationManager() {
    }

    private static SharedPreferences pref(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private static void putBoolean(Context context, String key, boolean value) {
        pref(context).edit().putBoolean(key, value).commit();
    }

    private static void putInt(Context context, String key, int value) {
        pref(context).edit().putInt(key, value).commit();
    }

    public static void setUseExtSDCard(Context context, boolean use) {
        putBoolean(context, "use_ext_sdcard", use);
    }

    /**
     * Seconds skipped by one fast-seek step.
     */
    public static void setFastSeekTime(Context context, int time) {
        putInt(context, "fast_seek_time", time);
    }

    public static void setAllowRate4x(Context context, boolean allow) {
        putBoolean(context, "allow_rate_4x", allow);
    }

    public static void setWiFiOnly(Context context, boolean wifiOnly) {
        putBoolean(context, "wifi_only", wifiOnly);
    }

    public static void setRotation(Context context, int rotation) {
        putInt(context, "rotation", rotation);
    }

    /**
     * Seconds between two study-history reports while playing.
     */
    public static void setStudyTimePeriod(Context context, int period) {
        putInt(context, "study_time_period", period);
    }

    public static int getStudyTimePeriod(Context context) {
        return pref(context).getInt("study_time_period", 0);
    }

    public static void setHomeKeyClose(Context context, boolean close) {
        putBoolean(context, "home_key_close", close);
    }

    public static void setScreenOffPlay(Context context, boolean play) {
        putBoolean(context, "screen_off_play", play);
    }

    /**
     * An index into IMGApplication.decoderModeName.
     */
    public static void setDecoderMode(Context context, int mode) {
        putInt(context, "decoder_mode", mode);
    }

    public static int getDecoderMode(Context context) {
        return pref(context).getInt("decoder_mode", 0);
    }

    public static void setErrorNoticeUrl(Context context, String url) {
        pref(context).edit().putString("error_notice_url", url).commit();
    }

    public static void setErrorNoticeOn(Context context, boolean on) {
        putBoolean(context, "error_notice_on", on);
    }

    public static void setIsSeekLoading(Context context, boolean loading) {
        putBoolean(context, "is_seek_loading", loading);
    }
}

package com.galleza.mlearningx.storage.pref;

import android.content.SharedPreferences;

import com.galleza.mlearningx.data.LectureFilter;

import java.util.Locale;

/**
 * Per-key lecture list state in its own file "&lt;key&gt;.lec.pref": the date each course was last
 * played (keyed by user id) and the list filters (keyed by lecture type). Writes use apply.
 */
public final class LectureList {

    private final String key;

    private SharedPreferences pref = null;

    public LectureList(String key) {
        this.key = key;
    }

    public void setVideoPlayedDate(String crsCode, String openCrsCode, long value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putLong(getKeyForCourse(crsCode, openCrsCode), value);
        editor.apply();
    }

    public long getVideoPlayedDate(String crsCode, String openCrsCode) {
        return getPref().getLong(getKeyForCourse(crsCode, openCrsCode), 0);
    }

    public void setFilter(int tabMode, int courseMode, LectureFilter filter) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(getKeyForFilter("tab", tabMode, courseMode), filter.getCrsTabMode());
        editor.putString(getKeyForFilter("group", tabMode, courseMode), filter.getGroup());
        editor.putString(getKeyForFilter("subject", tabMode, courseMode), filter.getSubject());
        editor.putString(getKeyForFilter("professor", tabMode, courseMode), filter.getProfessor());
        editor.putString(getKeyForFilter("category", tabMode, courseMode), filter.getCategory());
        editor.apply();
    }

    /**
     * The stored filter; one never stored has tabMode as its tab mode and no filtering.
     */
    public LectureFilter getFilter(int tabMode, int courseMode) {
        return new LectureFilter(
                getPref().getInt(getKeyForFilter("tab", tabMode, courseMode), tabMode),
                getPref().getString(getKeyForFilter("group", tabMode, courseMode), ""),
                getPref().getString(getKeyForFilter("subject", tabMode, courseMode), ""),
                getPref().getString(getKeyForFilter("professor", tabMode, courseMode), ""),
                getPref().getString(getKeyForFilter("category", tabMode, courseMode), ""));
    }

    /**
     * For example ("C100", "OC1") gives "vpd_C100_OC1".
     */
    private String getKeyForCourse(String crsCode, String openCrsCode) {
        return String.format(Locale.ENGLISH, "vpd_%s_%s", crsCode, openCrsCode);
    }

    /**
     * For example ("group", 1, 2) gives "flt_group_1_2".
     */
    private String getKeyForFilter(String name, int tabMode, int courseMode) {
        return String.format(Locale.ENGLISH, "flt_%s_%d_%d", name, tabMode, courseMode);
    }

    private SharedPreferences.Editor getEditor() {
        return P.getPref(prefFileName()).edit();
    }

    private SharedPreferences getPref() {
        if (pref == null) {
            pref = P.getPref(prefFileName());
        }
        return pref;
    }

    private String prefFileName() {
        // For example, "u1.lec.pref".
        return String.format(Locale.ENGLISH, "%s.lec.pref", key);
    }
}

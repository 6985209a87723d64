/*
 * Saves player settings and the currently playing lecture in "player.pref". The settings are
 * single ints with defaults: a skip duration in seconds, a background-playback mode and a video
 * definition. The decoder mode is also passed to PlayerUtils, and its getter reads it back from
 * PlayerUtils. setPlayingLecture flattens a LectureListItem and its SectionListItem into thirty
 * keys in one commit, getPlayingLecture rebuilds the pair from those keys, and clearPlayingLecture
 * removes them. All three must use the same key names and types. Writes share one lazily created
 * Editor, and reads share one cached SharedPreferences.
 */
package com.galleza.mlearningx.storage.pref;

import android.content.SharedPreferences;

import androidx.core.util.Pair;

import com.galleza.mlearningx.PlayerUtils;
import com.galleza.mlearningx.data.LectureListItem;
import com.galleza.mlearningx.data.SectionListItem;
import com.galleza.mlearningx.services.StudyTimeReceiver;
import com.galleza.mlearningx.utils.StringUtils;

import timber.log.Timber;

public final class Player {

    private SharedPreferences pref = null;

    private SharedPreferences.Editor editor = null;

    /**
     * Stored under "VideoSearchTime"; getSkipDuration falls back to 30 seconds when nothing has
     * been stored.
     */
    public void putSkipDuration(int seconds) {
        getEditor().putInt("VideoSearchTime", seconds);
        getEditor().commit();
        Timber.v("Skip Duration : %d", seconds);
    }

    public int getSkipDuration() {
        int seconds = getPref().getInt("VideoSearchTime", 30);
        Timber.v("Skip Duration : %d", seconds);
        return seconds;
    }

    /**
     * The mode is committed to the file first and then applied to PlayerUtils. getDecoderMode
     * returns what PlayerUtils reports, not the stored value.
     */
    public void putDecoderMode(int mode) {
        getEditor().putInt("decoderMode", mode);
        getEditor().commit();
        Timber.v("Decoder Mode : %d", mode);
        PlayerUtils.setDecoderMode(mode);
    }

    public int getDecoderMode() {
        int mode = PlayerUtils.getDecoderMode();
        Timber.v("Decoder Mode : %d", mode);
        return mode;
    }

    public void putBackgroundPlayback(int backgroundPlayback) {
        getEditor().putInt("backgroundPlayback", backgroundPlayback);
        getEditor().commit();
        Timber.v("Background Playback : %d", backgroundPlayback);
        PlayerUtils.setScreenOffPlay(isBackgroundPlayback());
    }

    /**
     * Defaults to 1 when no value has been stored.
     */
    public int getBackgroundPlayback() {
        int mode = getPref().getInt("backgroundPlayback", 1);
        Timber.v("Background Playback : %d", mode);
        return mode;
    }

    public boolean isBackgroundPlayback() {
        return false;
    }

    public void putVideoDefinition(int def) {
        getEditor().putInt("vDef", def);
        getEditor().commit();
        Timber.v("Video Definition : %d", def);
    }

    /**
     * Defaults to 0, so videoDefinitionHigh stays false until 1 is stored.
     */
    public int getVideoDefinition() {
        int def = getPref().getInt("vDef", 0);
        Timber.v("Video Definition : %d", def);
        return def;
    }

    public boolean videoDefinitionHigh() {
        return getVideoDefinition() == 1;
    }

    /**
     * Removes every key that setPlayingLecture writes, in a single commit. With userId gone,
     * getPlayingLecture returns null afterwards.
     */
    public void clearPlayingLecture() {
        getEditor().remove("userId");
        getEditor().remove("LectureType");
        getEditor().remove("LecId");
        getEditor().remove("CrsName");
        getEditor().remove("CrsTerm");
        getEditor().remove("CrsProgress");
        getEditor().remove("ApplySeq");
        getEditor().remove("OpenCrsCode");
        getEditor().remove("CrsCode");
        getEditor().remove("CrsInfoUrl");
        getEditor().remove("CrsLimitTime");
        getEditor().remove("CrsStatus");
        getEditor().remove("Subject");
        getEditor().remove("LastStudyTime");
        getEditor().remove("NumOfStudiedCourse");
        getEditor().remove("NumOfCourse");
        getEditor().remove("CourseTime");
        getEditor().remove("profId");
        getEditor().remove("ProfName");
        getEditor().remove("CrsTypeName");
        getEditor().remove("CrsTabMode");
        getEditor().remove("CrsTabName");
        getEditor().remove("SecId");
        getEditor().remove("SecNo");
        getEditor().remove("SecName");
        getEditor().remove("SecLength");
        getEditor().remove("SecPosition");
        getEditor().remove("SecUrlSD");
        getEditor().remove("SecUrlHD");
        getEditor().remove("downloadStatus");
        getEditor().commit();
    }

    /**
     * Returns null when userId is missing or empty, so callers must check for null. Any other
     * missing key falls back to 0 or an empty string, so a lecture saved without LecId comes back
     * with id 0.
     */
    public Pair<LectureListItem, SectionListItem> getPlayingLecture() {
        String userId = getPref().getString("userId", "");
        if (StringUtils.isNullOrEmpty(userId)) {
            return null;
        }

        LectureListItem lectureListItem = new LectureListItem();
        lectureListItem.userId = userId;
        lectureListItem.LectureType = getPref().getInt("LectureType", 0);
        lectureListItem.id = getPref().getLong("LecId", 0);
        lectureListItem.CrsName = getPref().getString("CrsName", "");
        lectureListItem.CrsTerm = getPref().getString("CrsTerm", "");
        lectureListItem.CrsProgress = getPref().getInt("CrsProgress", 0);
        lectureListItem.ApplySeq = getPref().getInt("ApplySeq", 0);
        lectureListItem.OpenCrsCode = getPref().getString("OpenCrsCode", "");
        lectureListItem.CrsCode = getPref().getString("CrsCode", "");
        lectureListItem.CrsInfoUrl = getPref().getString("CrsInfoUrl", "");
        lectureListItem.CrsLimitTime = getPref().getInt("CrsLimitTime", 0);
        lectureListItem.CrsStatus = getPref().getInt("CrsStatus", 0);
        lectureListItem.Subject = getPref().getString("Subject", "");
        lectureListItem.LastStudyTime = getPref().getString("LastStudyTime", "");
        lectureListItem.NumOfStudiedCourse = getPref().getInt("NumOfStudiedCourse", 0);
        lectureListItem.NumOfCourse = getPref().getInt("NumOfCourse", 0);
        lectureListItem.CourseTime = getPref().getString("CourseTime", "");
        lectureListItem.setProfId(getPref().getString("profId", ""));
        lectureListItem.ProfName = getPref().getString("ProfName", "");
        lectureListItem.CrsTypeName = getPref().getString("CrsTypeName", "");
        lectureListItem.CrsTabMode = getPref().getInt("CrsTabMode", 0);
        lectureListItem.CrsTabName = getPref().getString("CrsTabName", "");

        // The section has no stored user id, lecture type or course code of its own. These are
        // copied from the rebuilt lecture, and the section keeps a reference back to it.
        SectionListItem sectionListItem = new SectionListItem();
        sectionListItem.lectureListItem = lectureListItem;
        sectionListItem.userId = lectureListItem.userId;
        sectionListItem.LectureType = lectureListItem.LectureType;
        sectionListItem.CrsCode = lectureListItem.CrsCode;
        sectionListItem.id = getPref().getLong("SecId", 0);
        sectionListItem.SecNo = getPref().getInt("SecNo", 0);
        sectionListItem.SecName = getPref().getString("SecName", "");
        sectionListItem.SecLength = getPref().getLong("SecLength", 0);
        sectionListItem.SecPosition = getPref().getLong("SecPosition", 0);
        sectionListItem.SecUrlSD = getPref().getString("SecUrlSD", "");
        sectionListItem.SecUrlHD = getPref().getString("SecUrlHD", "");
        sectionListItem.downloadStatus = getPref().getInt("downloadStatus", 0);

        return new Pair<>(lectureListItem, sectionListItem);
    }

    public void setPlayingLecture(LectureListItem lectureListItem, SectionListItem sectionListItem) {
        // Before the new lecture is stored, StudyTimeReceiver.saveToCache is called with an empty
        // string and the current time in milliseconds.
        StudyTimeReceiver.saveToCache("", System.currentTimeMillis());

        // All thirty values are staged on the cached Editor and written together by the one commit
        // at the end.
        getEditor().putString("userId", lectureListItem.userId);
        getEditor().putInt("LectureType", lectureListItem.LectureType);
        getEditor().putLong("LecId", lectureListItem.id);
        getEditor().putString("CrsName", lectureListItem.CrsName);
        getEditor().putString("CrsTerm", lectureListItem.CrsTerm);
        getEditor().putInt("CrsProgress", lectureListItem.CrsProgress);
        getEditor().putInt("ApplySeq", lectureListItem.ApplySeq);
        getEditor().putString("OpenCrsCode", lectureListItem.OpenCrsCode);
        getEditor().putString("CrsCode", lectureListItem.CrsCode);
        getEditor().putString("CrsInfoUrl", lectureListItem.CrsInfoUrl);
        getEditor().putInt("CrsLimitTime", lectureListItem.CrsLimitTime);
        getEditor().putInt("CrsStatus", lectureListItem.CrsStatus);
        getEditor().putString("Subject", lectureListItem.Subject);
        getEditor().putString("LastStudyTime", lectureListItem.LastStudyTime);
        getEditor().putInt("NumOfStudiedCourse", lectureListItem.NumOfStudiedCourse);
        getEditor().putInt("NumOfCourse", lectureListItem.NumOfCourse);
        getEditor().putString("CourseTime", lectureListItem.CourseTime);
        // profId is written through getProfId and read back through setProfId, not through the
        // field.
        getEditor().putString("profId", lectureListItem.getProfId());
        getEditor().putString("ProfName", lectureListItem.ProfName);
        getEditor().putString("CrsTypeName", lectureListItem.CrsTypeName);
        getEditor().putInt("CrsTabMode", lectureListItem.CrsTabMode);
        getEditor().putString("CrsTabName", lectureListItem.CrsTabName);
        getEditor().putLong("SecId", sectionListItem.id);
        getEditor().putInt("SecNo", sectionListItem.SecNo);
        getEditor().putString("SecName", sectionListItem.SecName);
        getEditor().putLong("SecLength", sectionListItem.SecLength);
        getEditor().putLong("SecPosition", sectionListItem.SecPosition);
        getEditor().putString("SecUrlSD", sectionListItem.SecUrlSD);
        getEditor().putString("SecUrlHD", sectionListItem.SecUrlHD);
        getEditor().putInt("downloadStatus", sectionListItem.downloadStatus);
        getEditor().commit();
    }

    /**
     * A single Editor is created on first use and shared by every setter in this class.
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
        return "player.pref";
    }

}

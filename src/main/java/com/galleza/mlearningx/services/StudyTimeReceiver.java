/*
 * Tracks how long the user studies a lecture section from periodic action_study_history
 * broadcasts, and enforces the offline time limit. Each broadcast carries the player's study
 * history string. onReceive pairs it with the previous history and timestamp kept in a two-line
 * cache file, getStudyTime turns that pair into a StudyTime, and updateStudyTime stores the result
 * in the database and preferences. The static isPlaying flag set here gates crsLimitCheck, which
 * StudyTimeNetworkReceiver also calls when a network is lost. init must run first, because it
 * resets the cache and registers both receivers.
 */
package com.galleza.mlearningx.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.PlayerUtils;
import com.galleza.mlearningx.R;
import com.galleza.mlearningx.data.LectureListItem;
import com.galleza.mlearningx.data.SectionListItem;
import com.galleza.mlearningx.data.StudyTime;
import com.galleza.mlearningx.storage.pref.P;
import com.galleza.mlearningx.utils.InStream;
import com.galleza.mlearningx.utils.NumberUtils;
import com.galleza.mlearningx.utils.OutStream;
import com.galleza.mlearningx.utils.PathUtils;
import com.galleza.mlearningx.utils.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONException;

import timber.log.Timber;

public final class StudyTimeReceiver extends BroadcastReceiver {
    public static final int STUDY_TIME_PERIOD = 600;
    /**
     * Holds two lines: the last accepted study history string, and the time in milliseconds it was
     * saved, which becomes the start time of the next interval.
     */
    public static final File studyTimeCache = new File(PathUtils.getCacheDirPath(), "st.cache");
    /**
     * Set from the last processed history and read by the static limit check.
     */
    public static boolean isPlaying = false;

    public static void init(Context context) {
        registerReceiver(context);
        StudyTimeNetworkReceiver.registerReceiver(context);
    }

    private static void registerReceiver(Context context) {
        // Resets the cache to an empty history stamped now, so the first interval starts at
        // registration and not at a stale time.
        saveToCache("", System.currentTimeMillis());
        PlayerUtils.setStudyTimePeriod(STUDY_TIME_PERIOD);
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_study_history");
        // Not exported where Android takes the flag (8.0+), so only broadcasts from this app are delivered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(new StudyTimeReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(new StudyTimeReceiver(), filter);
        }
    }

    @Override //BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        try {
            Pair<LectureListItem, SectionListItem> playingLecture = P.player().getPlayingLecture();
            if (playingLecture == null) return;

            long endTime = System.currentTimeMillis();
            // loadFromCache falls back to endTime, so a missing or unreadable cache yields an
            // interval of zero length.
            Pair<String, Long> loaded = loadFromCache(endTime);
            String action = intent.getAction();
            if (StringUtils.isBlank(action)) return;
            if (action.equals("action_study_history")) {
                isPlaying = updateStudyTime(intent, playingLecture, loaded, endTime);
                // With a network the upload service is started; without one, a playing lecture is
                // checked against its offline limit.
                if (App.hasNetwork()) {
                    StudyTimeService.startAsync(App.i());
                } else if (isPlaying) {
                    crsLimitCheck(context, playingLecture);
                }
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Shows the quit dialog only while playing and offline. A course with CrsLimitTime below 1
     * (for example 0) gets the offline-not-supported message. Otherwise nothing happens if
     * StudyTimeService.limitTimeCheck returns true. If it returns false, the message names the
     * limit and depends on whether the section is available offline.
     */
    public static void crsLimitCheck(@NonNull Context context, @NonNull Pair<LectureListItem, SectionListItem> playingLecture) {
        if (!isPlaying) return;
        if (App.hasNetwork()) return;
        String messageText;
        LectureListItem lecture = playingLecture.first;
        SectionListItem section = playingLecture.second;
        if (lecture == null || section == null) return;
        if (lecture.CrsLimitTime < 1) {
            messageText = context.getString(R.string.lecture_offline_not_supported);
        } else if (StudyTimeService.limitTimeCheck(lecture)) {
            return;
        } else if (section.offlineAvailable()) {
            messageText = context.getString(R.string.lecture_offline_time_limit_over, lecture.CrsLimitTime);
        } else messageText = context.getString(R.string.lecture_time_limit_over, lecture.CrsLimitTime);
        StudyTimeService.showDialogAndQuitPlayer(context, messageText);
    }

    /**
     * Returns the computed StudyTime's isPlaying, or false when the lecture pair is incomplete.
     */
    private boolean updateStudyTime(@NonNull Intent intent, @NonNull Pair<LectureListItem, SectionListItem> playingLecture, @NonNull Pair<String, Long> loaded, long endTime) throws JSONException {
        String studyHistoryStr = intent.getStringExtra("key_study_history");
        String startHistoryStr = loaded.first;
        Long startTime = loaded.second;
        LectureListItem lecture = playingLecture.first;
        SectionListItem section = playingLecture.second;
        if(lecture == null || section == null) return false;
        if (startTime == null) return false;
        StudyTime studyTime = getStudyTime(startHistoryStr, lecture, section, studyHistoryStr, startTime, endTime);
        // There are two thresholds: only a baseTime above 1 is inserted as a database record,
        // while any positive baseTime updates last-viewed section, played dates, position and
        // bookmarks. For example, 0.5 moves the saved position without adding a record.
        if (studyTime.baseTime > 1.0f) {
            App.db().studyRate().insert(studyTime);
        }
        if (studyTime.baseTime > 0.0f) {
            P.sectionList(section.userId, section.CrsCode).setLastViewedSection(section);
            P.sectionList(section.userId, section.CrsCode).setVideoPlayedDate(section.SecNo, endTime);
            P.lectureList(lecture.userId).setVideoPlayedDate(lecture.CrsCode, lecture.OpenCrsCode, endTime);
            P.sectionList(section.userId, section.CrsCode).setVideoPosition(section.SecNo, studyTime.playCurTime);
            P.sectionList(section.userId, section.CrsCode).setBookmarks(section.SecNo, studyTime.bookmarkListString);
        }
        return studyTime.isPlaying;
    }

    /**
     * Returns baseTime 0 in three cases: the new history belongs to another course or section than
     * the playing lecture (cache reset to empty); the cached history belongs to another course or
     * section (cache reset to empty); or the position has not moved (for example, playCurTime 120
     * both times, with the new history cached). Otherwise the result copies the player's values,
     * takes its identity from the lecture and section, and spans startTime to endTime.
     */
    private StudyTime getStudyTime(@NonNull String startHistoryStr, @NonNull LectureListItem lecture,
                                   @NonNull SectionListItem section, @NonNull String studyHistoryStr,
                                   long startTime, long endTime) throws JSONException {
        StudyTime studyTime = new StudyTime();
        StudyTime currentStudyTime = new StudyTime(studyHistoryStr);

        if (!currentStudyTime.crsCode.equals(lecture.CrsCode) ||
                currentStudyTime.secNo != section.SecNo) {

            studyTime.baseTime = 0.0f;
            saveToCache("", endTime);
            return studyTime;
        }

        // A blank cached history skips both comparisons, so the first broadcast after a reset is
        // accepted.
        if (StringUtils.isNotBlank(startHistoryStr)) {
            StudyTime startStudyTime = new StudyTime(startHistoryStr);

            if (!currentStudyTime.crsCode.equals(startStudyTime.crsCode) ||
                    currentStudyTime.secNo != startStudyTime.secNo) {

                studyTime.baseTime = 0.0f;
                saveToCache("", endTime);
                return studyTime;
            }

            if (currentStudyTime.playCurTime == startStudyTime.playCurTime) {
                studyTime.baseTime = 0.0f;
                saveToCache(studyHistoryStr, endTime);
                return studyTime;
            }
        }

        studyTime.baseTime = currentStudyTime.baseTime;
        studyTime.rateTime = currentStudyTime.rateTime;
        studyTime.playCurTime = currentStudyTime.playCurTime;
        studyTime.progressTime = currentStudyTime.progressTime;
        studyTime.bookmarkListString = currentStudyTime.bookmarkListString;
        studyTime.isPlaying = currentStudyTime.isPlaying;

        studyTime.userId = lecture.userId;
        studyTime.openCrsCode = lecture.OpenCrsCode;
        studyTime.crsCode = lecture.CrsCode;
        studyTime.secNo = section.SecNo;
        studyTime.applySeq = lecture.ApplySeq;

        studyTime.startTime = startTime;
        studyTime.endTime = endTime;

        // Caching the new history with endTime makes the next interval start where this one ended.
        saveToCache(studyHistoryStr, endTime);
        return studyTime;
    }


    /**
     * Writes the history and the time as two lines; a FileNotFoundException is logged and the
     * write is skipped.
     */
    public static void saveToCache(String studyHistory, long currentTimeMillis) {
        try {
            String[] lines = {studyHistory, String.valueOf(currentTimeMillis)};
            OutStream.fromStrings(OutStream.streamFromFile(studyTimeCache), lines);
        } catch (FileNotFoundException e) {
            Timber.e(e);
        }
    }

    @NonNull
    public static Pair<String, Long> loadFromCache(long defaultValue) {
        try {
            String[] lines = InStream.toStrings(InStream.streamFromFile(studyTimeCache));
            String history = lines[0];
            long value = NumberUtils.getLongOrZero(lines[1]);
            value = value > 0 ? value : defaultValue;
            return new Pair<>(history, value);
        } catch (Exception e) {
            Timber.e(e);
            return new Pair<>("", defaultValue);
        }
    }
}

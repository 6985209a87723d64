package com.galleza.mlearningx.services;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.data.LectureListItem;
import com.galleza.mlearningx.data.StudyTime;
import com.galleza.mlearningx.net.UrlHelper;
import com.galleza.mlearningx.storage.db.StudyRateDao;
import com.galleza.mlearningx.tasks.NetworkTask;
import com.galleza.mlearningx.ui.dialogs.AlertDialogActivity;
import com.galleza.mlearningx.utils.XmlUtils;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Study time towards the server (CrsPlayRecord.asp) and the offline play limit.
 * <p>
 * CrsPlayRecord.asp answers in XML with its result code in a RecordChk element, e.g.
 * {@code <CrsPlayRecord><RecordChk>0</RecordChk></CrsPlayRecord>}. For uType=check, 0 allows
 * play; 3 (time over), 4 (viewed elsewhere), 13 (not available) and 14 (illegal access) refuse
 * it. Any other uType (here "record") records the study time the request carries.
 * <p>
 * The offline limit: a course may be studied for CrsLimitTime hours while its study time cannot be
 * sent, counted from the study time rows still stored for it. Sending them (online) starts the
 * count again.
 */
public final class StudyTimeService {

    private static final String RESULT_TAG = "RecordChk";
    private static final String ALLOWED = "0";
    private static final String UTYPE_RECORD = "record";

    /**
     * Reads the answer of the uType=check request.
     *
     * @return null when play is allowed, else the server's code ("3", "4", "13", "14" or any
     * other, "" when the answer has none) or the "XML_PARSE_ERROR: ..." text
     */
    public static StringBuilder getResponseCode(StringBuilder text) {
        String code = XmlUtils.OneItemXMLParser(text.toString(), RESULT_TAG);
        if (ALLOWED.equals(code)) {
            return null;
        }
        Timber.w("CrsPlayRecord check: %s", code);
        return new StringBuilder(code);
    }

    /**
     * @return true while the lecture may still be played offline: the study time stored and not
     * yet sent for its user and course is below CrsLimitTime hours
     */
    public static boolean limitTimeCheck(LectureListItem lecture) {
        double studiedSeconds = App.db().studyRate().sumBaseTime(lecture.userId, lecture.CrsCode);
        return studiedSeconds < TimeUnit.HOURS.toSeconds(lecture.CrsLimitTime);
    }

    /**
     * Quits the player, whose limit is over, and shows the message. The player runs in the
     * app's task, so the app's tasks are closed (Lollipop and later) and the message opens in a
     * task of its own.
     */
    public static void showDialogAndQuitPlayer(Context context, String message) {
        StudyTimeReceiver.isPlaying = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.AppTask task : activityManager.getAppTasks()) {
                task.finishAndRemoveTask();
            }
        }
        AlertDialogActivity.show(context, message);
    }

    /**
     * Same as startAsync; called before a stream starts.
     */
    public static void start(Context context) {
        startAsync(context);
    }

    /**
     * When online, sends the stored study time rows, oldest first, and deletes each row the
     * server has answered for; it stops at the first request that fails. Runs on the task
     * runner's pool, one run at a time.
     */
    public static void startAsync(Context context) {
        new SendTask().execute();
    }

    private static final class SendTask extends NetworkTask {
        @Override
        public Boolean call() {
            synchronized (StudyTimeService.class) {
                if (!App.hasNetwork()) return false;
                StudyRateDao studyRate = App.db().studyRate();
                long now = System.currentTimeMillis();
                StringBuilder answer = new StringBuilder();
                for (StudyTime row : studyRate.select()) {
                    if (isCancelled() || !httpRequestGet(answer, UrlHelper.getCrsPlayRecordUrl(row, now, UTYPE_RECORD))) {
                        return false;
                    }
                    studyRate.delete(row.id);
                }
                return true;
            }
        }
    }
}

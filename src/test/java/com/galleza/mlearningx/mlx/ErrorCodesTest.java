/*
 * Checks, under Robolectric, how the app turns refusal codes and download status codes into what
 * the user and the page see. The first test points the app's server setting at a StubServer
 * serving stubs/server/data. It then runs PlayOfflineTask for one lecture after another and
 * expects the matching string resource in the single dialog each run raises. The first cases run
 * online against the server's checks; the later ones run with no active network against the app's
 * own study-time count. The second test stores fixed download statuses in the video queue and
 * reads them back as the page's dsCode values through DeviceSectionList and
 * VideoDownloader.delete.
 */
package com.galleza.mlearningx.mlx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;

import androidx.fragment.app.FragmentActivity;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.R;
import com.galleza.mlearningx.data.LectureListItem;
import com.galleza.mlearningx.data.SectionListItem;
import com.galleza.mlearningx.data.StudyTime;
import com.galleza.mlearningx.mlx.data.JSDownloadStatus;
import com.galleza.mlearningx.mlx.lectures.DeviceSectionList;
import com.galleza.mlearningx.mlx.net.VideoDownloader;
import com.galleza.mlearningx.mlx.player.DevicePlayer;
import com.galleza.mlearningx.net.downloaders.PlayOfflineTask;
import com.galleza.mlearningx.services.DownloadQueueStatus;
import com.galleza.mlearningx.start.Host;
import com.galleza.mlearningx.storage.VideoQueue;
import com.galleza.mlearningx.storage.pref.P;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kr.imgtech.lib.zoneplayer.interfaces.ZoneDownloadReqData;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ErrorCodesTest {
    /**
     * Lecture JSON in the page's field names, for C1001 / O1001 with a cLimTime of 1. The second
     * test wraps it under a lecture key, both for DevicePlayer's parser and for the delete
     * request.
     */
    private static final String LECTURE = "{\"uId\":\"student\",\"lType\":0,\"cCode\":\"C1001\",\"ocCode\":\"O1001\",\"aSeq\":1,"
            + "\"cTerm\":\"2024\",\"cLimTime\":1,\"cName\":\"기초 영문법\",\"profName\":\"김민준\",\"profId\":\"P01\"}";

    /** PlayOfflineTask (offline files, download queue, lecture links): each refusal code shows its alert. */
    @Test
    public void refusedDownloadedPlaysShowTheirAlert() throws Exception {
        // Port 0 lets the stub take any free port, and baseUrl carries the real one. The finally
        // block stops the server even when an assertion fails.
        StubServer server = StubServer.start(0, new File("stubs/server/data"));
        try {
            P.settings().putServerURL(server.baseUrl());
            // A plain FragmentActivity built through setup() is enough to host the alert dialogs
            // the task shows.
            FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            // online, the server's check: a paid course for an unpaid user (14), a course it does not know (13)
            assertAlert(activity, lecture("guest", 1, "C2001", "O2001", 30), R.string.lecture_illegal_access);
            // Only the open-course code differs from the lecture that is checked again further
            // down.
            assertAlert(activity, lecture("student", 0, "C1001", "X1001", 30), R.string.lecture_not_available);
            // a course whose term is over (3); a course the user plays on another device now (4)
            assertAlert(activity, lecture("student", 0, "C3001", "O3001", 30), R.string.lecture_time_over);
            // Locale.US keeps the 14-digit stamp in ASCII digits whatever the default locale is.
            // EndTime and NowTime both get this same value.
            String now = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
            // Opening and closing the stream sends a CrsPlayRecord check request for C1001 section
            // 1, stamped with the current time; the reply body is never read. It must run before
            // the next assertion, which expects the already-being-viewed alert for that same
            // course.
            new URL(server.baseUrl() + "/M/Napp/ML/V2/CrsPlayRecord.asp?uType=check&OpenCrsCode=O1001&ApplySeq=1&CrsCode=C1001"
                    + "&CrsSecNo=1&EndTime=" + now + "&NowTime=" + now + "&student!$!~!$!phone!$!another-device").openStream().close();
            assertAlert(activity, lecture("student", 0, "C1001", "O1001", 30), R.string.lecture_being_viewed_already);

            // offline, the app's own count: no offline study (-99), the hour of a one-hour limit used (-98)
            shadowOf(App.i().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            // A limitHours of 0 gives the course no offline time at all.
            assertAlert(activity, lecture("student", 0, "C1001", "O1001", 0), R.string.lecture_offline_not_supported);
            StudyTime studied = new StudyTime();
            studied.userId = "student";
            studied.crsCode = "C1001";
            // 3600 is one hour in seconds, which equals the one-hour limit passed in the next
            // case, so the stored study time already reaches that limit.
            studied.baseTime = 3600;
            App.db().studyRate().insert(studied);
            // This message takes the limit as a format argument, so the expected text is formatted
            // with 1 instead of being looked up by resource id.
            assertAlert(activity, lecture("student", 0, "C1001", "O1001", 1),
                    activity.getString(R.string.lecture_offline_time_limit_over, 1));
        } finally {
            server.stop();
        }
    }

    /** The page's download codes (JSDownloadStatus), from the app's queue codes and back. */
    @Test
    public void downloadStatusReachesThePageAsItsOwnCodes() throws Exception {
        // Clears section rows left over from earlier runs, so the list read below holds only the
        // three rows this test saves.
        App.db().sectionList().deleteAll();
        LectureListItem lecture = DevicePlayer.Companion.getLectureListItem("{\"lecture\":" + LECTURE + "}");
        // Section i+1 gets stored[i]: section 1 is processing, section 2 failed, section 3
        // complete. Each row is first offered to the queue, then rebuilt with createItem and saved
        // again with the forced status.
        int[] stored = {DownloadQueueStatus.PROCESSING, DownloadQueueStatus.FAILED, DownloadQueueStatus.COMPLETE};
        for (int i = 0; i < stored.length; i++) {
            SectionListItem section = new SectionListItem();
            section.SecNo = i + 1;
            App.videoQueue().offer(false, lecture, section);
            ZoneDownloadReqData row = VideoQueue.createItem(lecture, section);
            row.downloadStatus = stored[i];
            App.videoQueue().save(row);
        }
        // An sCount of 3 asks for sections 1 to 3 of C1001 for the same user.
        JSONArray sections = new JSONObject(new DeviceSectionList().get("{\"user\":\"student\",\"cCode\":\"C1001\",\"sCount\":3}").json())
                .getJSONArray("sections");
        // a download cut off while nothing downloads shows as paused (2)
        assertEquals(2, sections.getJSONObject(0).getInt("dsCode"));
        assertEquals(JSDownloadStatus.FAILED, sections.getJSONObject(1).getInt("dsCode"));
        assertEquals(JSDownloadStatus.COMPLETE, sections.getJSONObject(2).getInt("dsCode"));

        // deleting a section the app holds no video of answers with the code the page sent
        String request = "{\"lecture\":" + LECTURE + ",\"sections\":[{\"sNo\":9,\"sName\":\"9강\",\"urlHD\":\"\",\"dsCode\":"
                + JSDownloadStatus.COMPLETE + "}]}";
        JSONObject reply = new JSONObject(VideoDownloader.Companion.delete(lecture, DevicePlayer.Companion.getSectionListItems(lecture, request)).json());
        assertEquals(JSDownloadStatus.COMPLETE, reply.getJSONArray("sections").getJSONObject(0).getInt("dsCode"));
        // Leaves the table empty for the tests that run after this one.
        App.db().sectionList().deleteAll();
    }

    /**
     * Resolves the resource id to its text and delegates; this form is used wherever the message
     * has no format arguments.
     */
    private static void assertAlert(FragmentActivity activity, LectureListItem lecture, int message) {
        assertAlert(activity, lecture, activity.getString(message));
    }

    /**
     * Starts a download of section 1 and waits up to 10 s for a dialog; assertTrue fails the test
     * if none appears in time.
     */
    private static void assertAlert(FragmentActivity activity, LectureListItem lecture, String message) {
        SectionListItem section = new SectionListItem();
        section.SecNo = 1;
        PlayOfflineTask task = new PlayOfflineTask(activity, lecture, section);
        task.download();
        assertTrue(Host.waitFor(() -> !Host.dialogs().isEmpty(), 10000));
        assertShown(message);
    }

    /**
     * Expects exactly one open dialog, searches the texts of its view tree for the message
     * (printing them on failure), then dismisses it. Each later case depends on that dismissal,
     * since it again expects exactly one dialog.
     */
    private static void assertShown(String message) {
        List<Dialog> dialogs = Host.dialogs();
        assertEquals(1, dialogs.size());
        List<String> texts = Host.texts(dialogs.get(0).getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(message));
        dialogs.get(0).dismiss();
    }

    /**
     * Builds the lecture handed to the task. ApplySeq is fixed at 1, and CrsLimitTime takes the
     * offline limit in hours.
     */
    private static LectureListItem lecture(String userId, int type, String crsCode, String openCrsCode, int limitHours) {
        LectureListItem lecture = new LectureListItem();
        lecture.userId = userId;
        lecture.LectureType = type;
        lecture.CrsCode = crsCode;
        lecture.OpenCrsCode = openCrsCode;
        lecture.ApplySeq = 1;
        lecture.CrsLimitTime = limitHours;
        return lecture;
    }
}

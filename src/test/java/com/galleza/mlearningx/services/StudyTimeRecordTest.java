/*
 * Feeds the study-history broadcast that the player sends into the app and checks how played time
 * is kept. Offline, each report is stored in the studyRate table, and once the stored total passes
 * the course limit an alert activity is started. Back online, the next report sends the stored
 * rows and itself to the StubServer and empties the table. The whole scenario runs in one test, so
 * the order of the reports matters.
 */
package com.galleza.mlearningx.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.R;
import com.galleza.mlearningx.data.LectureListItem;
import com.galleza.mlearningx.data.SectionListItem;
import com.galleza.mlearningx.start.Host;
import com.galleza.mlearningx.storage.pref.P;
import com.galleza.mlearningx.ui.dialogs.AlertDialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StudyTimeRecordTest {
    @Test
    public void studyTimeIsKeptOfflineWithinTheLimitAndUploadedOnline() throws Exception {
        // Started inside the test and stopped in the finally block, so a failed assertion still
        // frees it.
        StubServer server = StubServer.start(0, new File("stubs/server/data"));
        try {
            P.settings().putServerURL(server.baseUrl());
            LectureListItem lecture = new LectureListItem();
            lecture.userId = "student";
            lecture.CrsCode = "C1001";
            lecture.OpenCrsCode = "O1001";
            lecture.ApplySeq = 1;
            lecture.CrsLimitTime = 1; // hours
            SectionListItem section = new SectionListItem();
            section.SecNo = 1;
            // Sets the lecture and section that the broadcasts are counted against; a CrsLimitTime
            // of 1 hour makes the limit 3600 s.
            P.player().setPlayingLecture(lecture, section);

            ConnectivityManager network = App.i().getSystemService(ConnectivityManager.class);
            // Saved so the same network info can be restored later.
            NetworkInfo online = network.getActiveNetworkInfo();
            shadowOf(network).setActiveNetworkInfo(null);
            // 1800 s is under the 3600 s limit, so no alert starts.
            playerReports(1800, 100, true);
            assertNull(shadowOf(App.i()).getNextStartedActivity());
            playerReports(1900, 200, true); // 3700 s stored: past the hour
            Intent alert = shadowOf(App.i()).getNextStartedActivity();
            assertEquals(AlertDialogActivity.class.getName(), alert.getComponent().getClassName());
            assertEquals(App.i().getString(R.string.lecture_time_limit_over, 1), alert.getStringExtra("m"));
            // Both offline reports stay stored, one row each.
            assertEquals(2, App.db().studyRate().select().size());

            shadowOf(network).setActiveNetworkInfo(online);
            // Back online, a report that is no longer playing makes the app upload; the upload
            // finishes asynchronously, hence the wait.
            playerReports(600, 800, false);
            Host.waitFor(() -> server.studyRecords().size() == 3 && App.db().studyRate().select().isEmpty(), 10000);
            List<Map<String, String>> sent = server.studyRecords();
            assertEquals(3, sent.size());
            // Records go out in order, and the double 1900 is sent as 1900.0.
            assertEquals("1900.0", sent.get(1).get("PlayTime"));
            assertEquals("student", sent.get(2).get("user"));
            assertTrue(App.db().studyRate().select().isEmpty());
            assertTrue(StudyTimeService.limitTimeCheck(lecture));
        } finally {
            server.stop();
        }
    }

    /** What the player broadcasts while (or after) playing section 1 of C1001. */
    private static void playerReports(double seconds, long position, boolean playing) {
        // setPackage limits the broadcast to the app's own receivers. Because seconds is a double,
        // 1800 is written into the JSON as 1800.0.
        App.i().sendBroadcast(new Intent("action_study_history").setPackage(App.i().getPackageName())
                .putExtra("key_study_history", "{\"course-id\":\"C1001\",\"lecture-id\":1,\"base-time\":" + seconds
                        + ",\"rate-time\":" + seconds + ",\"current-position\":" + position
                        + ",\"bookmark-list\":\"\",\"is-playing\":" + playing + "}"));
        // Runs the main looper until it is idle, so the receiver has handled the report before the
        // method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

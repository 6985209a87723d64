/*
 * Fills the video queue through App.videoQueue() for two courses, opens DownloadQueueActivity, and
 * reads what it shows by joining every text on screen with "|". Row buttons are found by section
 * name and clicked. Results are checked both on screen and in the section rows of App.db().
 * DownloadQueueServiceTest.Hold blocks the first transfer so a pause can be sent mid-download. The
 * second test checks that a list fragment removed before its service connection arrives still lets
 * DownloadQueueService go.
 */
package com.galleza.mlearningx.ui;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.R;
import com.galleza.mlearningx.data.LectureListItem;
import com.galleza.mlearningx.data.SectionListItem;
import com.galleza.mlearningx.services.DownloadQueueService;
import com.galleza.mlearningx.services.DownloadQueueServiceTest;
import com.galleza.mlearningx.start.Host;
import com.galleza.mlearningx.storage.pref.P;
import com.galleza.mlearningx.ui.fragments.DownloadQueueFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;

import stubserver.StubServer;

/**
 * Job 8: the download queue screen lists the queued sections under their course, and its row
 * buttons drive the DownloadQueueService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Binding.class)
public class DownloadQueueActivityTest {
    private StubServer server;
    /**
     * Set by each test's launch; shown(), rowView() and playable() read from it.
     */
    private Activity screen;

    @Before
    public void setUp() throws IOException {
        server = StubServer.start(0, new File("stubs/server/data"));
        P.settings().putServerURL(server.baseUrl());
        // Matches the userId that every lecture() sets.
        App.auth().setUserID("student");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void queuedSectionsShowUnderTheirCourseAndItsButtonsDriveTheQueue() throws Exception {
        // Two courses with different LectureType values, 0 and 1, each listed under its own name.
        LectureListItem grammar = lecture("C1001", "기초 영문법", 0);
        LectureListItem calculus = lecture("C2001", "미적분 I", 1);
        queue(grammar, 1, "오리엔테이션");
        queue(grammar, 2, "문장의 기본 구조");
        queue(calculus, 1, "함수의 극한");

        screen = Host.launch(new Intent(Host.app(), DownloadQueueActivity.class));
        String shown = shown();
        // Sections appear in queue order under their course, each with its number, its name and
        // the same two status texts.
        assertTrue(shown, shown.contains("기초 영문법|1강|오리엔테이션|다운로드 대기|대기|2강|문장의 기본 구조|다운로드 대기|대기"));
        assertTrue(shown, shown.contains("미적분 I|1강|함수의 극한|다운로드 대기|대기"));

        // cancelling a waiting section drops it; the head of the queue then shows as paused
        tap("문장의 기본 구조", R.id.action_close);
        // The removal of section 2 is checked in the database. The head row then shows the texts
        // that a paused row has.
        assertTrue(shown(), Host.waitFor(() -> row("C1001", 2) == null
                && shown().contains("1강|오리엔테이션|다운로드 일시정지|정지"), 10000));

        // its resume button runs the queue; while the video comes, the same button pauses it
        DownloadQueueServiceTest.Hold hold = DownloadQueueServiceTest.Hold.firstTransfer();
        // The first tap on the switch button starts the queue. Once the hold reports the transfer
        // in flight, the second tap pauses it.
        tap("오리엔테이션", R.id.action_switch);
        hold.awaitInFlight();
        tap("오리엔테이션", R.id.action_switch);
        hold.releaseWhenStopping();
        // Row status 2 is the paused state, and the screen shows the paused texts again.
        assertTrue(shown(), Host.waitFor(() -> status("C1001", 1) == 2
                && shown().contains("1강|오리엔테이션|다운로드 일시정지|정지"), 10000));

        // resumed, both waiting videos come from the server and their rows turn to play buttons
        tap("오리엔테이션", R.id.action_switch);
        // Only two sections remain, one per course, and both must end with status 7 and a play
        // button.
        assertTrue(shown(), Host.waitFor(() -> status("C1001", 1) == 7 && status("C2001", 1) == 7
                && playable("오리엔테이션") && playable("함수의 극한"), 20000));
        // The cancelled section is not brought back by the run.
        assertNull(row("C1001", 2));
    }

    @Test
    public void aQueueListClosedBeforeTheServiceAnswersReleasesIt() {
        // Launching binds the first list; removing it leaves the service with no client from that
        // fragment.
        screen = Host.launch(new Intent(Host.app(), DownloadQueueActivity.class));
        FragmentManager fragments = ((FragmentActivity) screen).getSupportFragmentManager();
        fragments.beginTransaction().remove(fragments.getFragments().get(0)).commitNow();
        // a second list binds and is gone before its connection arrives
        DownloadQueueFragment list = new DownloadQueueFragment();
        // Each commitNow runs at once, without waiting on the looper.
        fragments.beginTransaction().add(list, null).commitNow();
        fragments.beginTransaction().remove(list).commitNow();
        // The service counts as released when Host.service no longer finds it, within 5 s.
        assertTrue(Host.waitFor(() -> Host.service(DownloadQueueService.class) == null, 5000));
    }

    private static LectureListItem lecture(String crsCode, String name, int type) {
        LectureListItem lecture = new LectureListItem();
        lecture.userId = "student";
        lecture.CrsCode = crsCode;
        // Derives the open code from the course code: C1001 gives O1001, and C2001 gives O2001.
        lecture.OpenCrsCode = "O" + crsCode.substring(1);
        lecture.ApplySeq = 1;
        lecture.LectureType = type;
        lecture.CrsName = name;
        return lecture;
    }

    /** Queues the section as the queue service does on the page's download call. */
    private void queue(LectureListItem lecture, int secNo, String name) {
        SectionListItem section = new SectionListItem();
        section.SecNo = secNo;
        section.SecName = name;
        // Names the server's file, so C2001 section 1 gives /files/C2001_01_hd.mp4.
        section.SecUrlHD = server.baseUrl() + "/files/" + lecture.CrsCode + "_0" + secNo + "_hd.mp4";
        App.videoQueue().offer(false, lecture, section);
    }

    private String shown() {
        // Joining with "|" lets the assertions match whole runs of texts in screen order.
        return String.join("|", Host.texts(screen.getWindow().getDecorView()));
    }

    /** The list row that shows the section name. */
    private View rowView(String secName) {
        // Searches only the rows the RecyclerView holds as children, and fails with the whole
        // screen text when none matches.
        RecyclerView list = screen.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.texts(list.getChildAt(i)).contains(secName)) return list.getChildAt(i);
        }
        throw new AssertionError(secName + " is not listed: " + shown());
    }

    private void tap(String secName, int button) {
        rowView(secName).findViewById(button).performClick();
        // Settles so the click's effects are visible before the next check.
        Host.settle();
    }

    private boolean playable(String secName) {
        ImageButton control = rowView(secName).findViewById(R.id.action_control);
        // A finished row is recognised by its control's drawable having been created from
        // video_play_btn.
        return shadowOf(control.getDrawable()).getCreatedFromResId() == R.drawable.video_play_btn;
    }

    private static SectionListItem row(String crsCode, int secNo) {
        return App.db().sectionList().selectByCourseSection("student", crsCode, secNo);
    }

    private static int status(String crsCode, int secNo) {
        SectionListItem row = row(crsCode, secNo);
        return row == null ? -1 : row.downloadStatus;
    }
}

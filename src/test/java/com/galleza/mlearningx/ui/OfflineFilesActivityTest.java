/*
 * Tests the offline downloads screen under Robolectric with Host's binding and affinity shadows.
 * Before each test a PlayerTest.Page signs in as "student" through its bridge, waits for the login
 * to register, and downloads section 1 of one lecture; the stub server that the page owns is
 * stopped after each test. Each test opens the screen through the bridge's openWindow with menuId
 * LEDL. The tests then check the listed sections, local playback through PlayerActivity, deleting
 * a checked section in delete mode, and behaviour with no active network.
 */
package com.galleza.mlearningx.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Uri;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.R;
import com.galleza.mlearningx.data.SectionListItem;
import com.galleza.mlearningx.mlx.player.PlayerTest.Page;
import com.galleza.mlearningx.start.Host;

import kr.imgtech.lib.zoneplayer.IMGApplication;
import kr.imgtech.lib.zoneplayer.gui.PlayerActivity;
import kr.imgtech.lib.zoneplayer.gui.download.ContentsDatabase2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Binding.class, Host.Affinity.class})
public class OfflineFilesActivityTest {
    private Page page;
    // One lecture is shared by setup and the tests; some tests download further sections of it.
    private final String lecture = Page.lecture("student", "C1001", "O1001", 30);

    @Before
    public void setUp() throws Exception {
        page = new Page();
        page.bridge.authenticateUser("{\"uId\":\"student\",\"isOAuthUser\":false}", "");
        // waitFor polls the condition for up to 10 seconds, because the login has not registered
        // by the time authenticateUser returns.
        assertTrue(Host.waitFor(() -> App.auth().isLoggedIn(), 10_000));
        // Every test starts with section 1 downloaded; tests that need two sections add section 2.
        page.download(lecture, 1);
    }

    @After
    public void tearDown() {
        page.server.stop();
    }

    @Test
    public void listsTheDownloadedSectionsAndPlaysOne() throws Exception {
        page.download(lecture, 2);
        page.bridge.openWindow("{\"menuId\":\"LEDL\"}");
        Host.settle();
        assertTrue(screen().containsAll(List.of("C1001 강좌", "1강", "2강")));

        Host.tap("2강");
        assertTrue(String.valueOf(Host.top()), Host.top() instanceof PlayerActivity);
        Uri played = Host.top().getIntent().getData();
        int fileId = App.db().sectionList().selectByCourseSection("student", "C1001", 2).fileId;
        String path = ContentsDatabase2.getInstance(Host.app()).getFileInfoDetail(fileId).filePath;
        assertEquals("http://localhost:" + IMGApplication.mZoneHttpDPort + path, played.getQueryParameter("mrl"));
        assertEquals("1", played.getQueryParameter("islocalplay"));
    }

    @Test
    public void deleteModeDeletesTheCheckedSection() throws Exception {
        page.download(lecture, 2);
        page.bridge.openWindow("{\"menuId\":\"LEDL\"}");
        Host.settle();
        SectionListItem first = App.db().sectionList().selectByCourseSection("student", "C1001", 1);
        File video = new File(ContentsDatabase2.getInstance(Host.app()).getFileInfoDetail(first.fileId).filePath);
        assertTrue(video.isFile());

        // This toolbar button switches the list into delete mode.
        Host.top().findViewById(R.id.navigation_right).performClick();
        Host.settle();
        Host.tap("삭제"); // nothing checked yet
        // Exactly one dialog is open, and it asks for at least one selection; back dismisses it.
        assertTrue(dialog().contains(Host.app().getString(R.string.lecture_delete_all_select_least_one)));
        Host.back();
        // In delete mode, tapping a row checks it instead of playing it.
        Host.tap("1강");
        Host.tap("삭제");
        assertTrue(dialog().contains(Host.app().getString(R.string.msg_delete_confirm)));
        Host.tap(Host.app().getString(android.R.string.yes));

        assertTrue(Host.waitFor(() -> !screen().contains("1강"), 10_000)); // the list reloads once deleted
        assertTrue(screen().contains("2강"));
        // Deleting removes both the video file and the section's database row.
        assertFalse(video.exists());
        assertNull(App.db().sectionList().selectByCourseSection("student", "C1001", 1));
    }

    @Test
    public void offlineItPlaysWithinTheLimit() throws Exception {
        // A null active network makes the app see itself as offline.
        shadowOf(Host.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        page.bridge.openWindow("{\"menuId\":\"LEDL\"}");
        Host.settle();
        Host.tap("1강");
        assertTrue(String.valueOf(Host.top()), Host.top() instanceof PlayerActivity);
        // Offline playback still goes through the local player.
        assertEquals("1", Host.top().getIntent().getData().getQueryParameter("islocalplay"));
    }

    @Test
    public void offlineBackAlsoClosesTheScreenBelow() throws Exception {
        shadowOf(Host.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        page.bridge.openWindow("{\"menuId\":\"LEDL\"}");
        Host.settle();
        assertTrue(Host.top() instanceof OfflineFilesActivity);
        Host.back();
        // Back leaves no activity on top at all, so the screen that opened the list closes too.
        assertNull(Host.top());
    }

    private static List<String> screen() {
        return Host.texts(Host.top().getWindow().getDecorView());
    }

    private static List<String> dialog() {
        // Fails unless exactly one dialog is showing, then returns the texts of that dialog.
        assertEquals(1, Host.dialogs().size());
        return Host.texts(Host.dialogs().get(0).getWindow().getDecorView());
    }
}

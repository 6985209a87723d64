/*
 * Robolectric tests that open lecture and guide links the way a browser hands them to Android, and
 * check where each one leads. A lecture link can open the player with a stream URL keyed by the
 * stub server, play a downloaded section when offline, or be refused with a dialog or by simply
 * closing. A guide link opens the guide page. Setup matches the splash tests: a fresh stub server
 * per test, whose base URL becomes both the server and pages URL. login sets the auth state
 * directly instead of going through a login screen.
 */
package com.galleza.mlearningx.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.R;
import com.galleza.mlearningx.mlx.player.PlayerTest.Page;
import com.galleza.mlearningx.start.Host;
import com.galleza.mlearningx.storage.pref.P;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

import kr.imgtech.lib.zoneplayer.gui.PlayerActivity;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Binding.class)
public class UrlSchemeActivityTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0, new File("stubs/server/data"));
        P.settings().putServerURL(server.baseUrl());
        P.settings().putPagesURL(server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void login(String user) {
        App.auth().setUserID(user);
        App.auth().setLogin(true, true);
    }

    /** A link as a browser hands it to Android. */
    private static Intent link(String uri) {
        // Host.launch resolves this against the manifest, so it reaches the app only if one of its
        // activities accepts browsable VIEW intents; otherwise it lands in Host.outside.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    private static Intent lecture(String user, String course, int secNo) {
        // The order code is "O" plus the course code without its first letter, e.g. "C2001" gives
        // "O2001"; sNo carries the section number.
        return link("http://lectures.example/M/Napp/mlVideo.asp?uId=" + user + "&lType=1&oCode=O" + course.substring(1)
                + "&cCode=" + course + "&aSeq=1&cLim=30&sNo=" + secNo);
    }

    private static String dialogTexts() {
        assertEquals(1, Host.dialogs().size());
        return Host.texts(Host.dialogs().get(0).getWindow().getDecorView()).toString();
    }

    @Test
    public void lectureLinkStreamsItsSection() {
        login("student");
        Host.launch(lecture("student", "C2001", 2));
        // The player opens only after background requests finish, so this polls for up to 10
        // seconds instead of relying on launch's settle.
        assertTrue(Host.waitFor(() -> Host.top() instanceof PlayerActivity, 10_000));

        // The first stream-key request the stub server recorded; its key must reappear as the
        // authkey in the player's URL.
        Map<String, String> key = server.streamKeys().get(0);
        assertEquals("student", key.get("user"));
        Uri play = Host.top().getIntent().getData();
        assertEquals("C2001", play.getQueryParameter("courseid"));
        assertEquals("2", play.getQueryParameter("lectureid"));
        // \Q…\E keeps the base URL's dots and colon literal; the section is zero-padded to two
        // digits ("2" gives "_02_"), and either quality suffix is accepted. The message argument
        // prints the actual URL on failure.
        assertTrue(play.getQueryParameter("vodurl"), play.getQueryParameter("vodurl")
                .matches("\\Q" + server.baseUrl() + "/files/C2001_02_\\E(hd|sd)\\.mp4\\?authkey=" + key.get("key")));
    }

    @Test
    public void offlineLectureLinkPlaysItsDownloadedSection() throws Exception {
        login("student");
        // Page runs its own server, which the finally block stops even when an assertion fails.
        Page page = new Page();
        try {
            // Only section 2 of course C1001 is downloaded, so the offline launch below can
            // succeed only through that section.
            page.download(Page.lecture("student", "C1001", "O1001", 30), 2); // section 1 is not downloaded
            // a link followed online keeps the course's section list for offline links
            Host.launch(lecture("student", "C1001", 2));
            assertTrue(Host.waitFor(() -> Host.top() instanceof PlayerActivity, 10_000));

            // A null active network makes the device offline, so this second launch of the same
            // link must take the local-play path, with islocalplay set to 1.
            shadowOf(Host.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            Host.launch(lecture("student", "C1001", 2));
            assertTrue(Host.waitFor(() -> Host.top() instanceof PlayerActivity, 10_000));
            Uri play = Host.top().getIntent().getData();
            assertEquals("1", play.getQueryParameter("islocalplay"));
            assertEquals("2", play.getQueryParameter("lectureid"));
        } finally {
            page.server.stop();
        }
    }

    @Test
    public void lectureLinkRefusedWithoutLoginBadSectionOrRight() {
        // not logged in: the app takes the link and just closes
        Host.launch(lecture("student", "C2001", 2));
        // No intent left the app and the task is empty: the link was taken and the activity closed
        // without showing anything.
        assertTrue(Host.outside.isEmpty());
        assertNull(Host.top());

        // no section 0
        login("student");
        Host.launch(lecture("student", "C2001", 0));
        assertTrue(dialogTexts().contains(Host.app().getString(R.string.player_video_not_supported)));
        Host.tap(Host.app().getString(android.R.string.ok));
        assertNull(Host.top());

        // an unpaid member may not play a paid course: the server answers 14, and no key is asked for
        login("guest");
        // The refusal comes after a server round trip, hence the wait; an empty key list proves
        // the app never asked for a stream key.
        Host.launch(lecture("guest", "C2001", 1));
        assertTrue(Host.waitFor(() -> Host.dialogs().size() == 1, 10_000));
        assertTrue(dialogTexts().contains(Host.app().getString(R.string.lecture_illegal_access)));
        assertTrue(server.streamKeys().isEmpty());
    }

    @Test
    public void playGuideLinkOpensGuidePage() {
        login("student");
        Host.launch(link("eduspalink://mlx/playguide.asp?code=5&msg=err"));
        assertEquals(MLXBrowser.class, Host.top().getClass());
        assertEquals(1, Host.task().size());
        // The custom-scheme path is mapped under the server's /M/NApp/MLX/, with the query kept
        // unchanged.
        assertEquals(server.baseUrl() + "/M/NApp/MLX/playguide.asp?code=5&msg=err",
                Host.top().getIntent().getStringExtra(MLXBrowser.URL));

        // offline it only asks for the network
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        Host.launch(link("eduspalink://mlx/playguide.asp?code=5&msg=err"));
        assertNull(Host.top());
        assertEquals(Host.app().getString(R.string.msg_enable_network_and_retry), ShadowToast.getTextOfLatestToast());
    }
}

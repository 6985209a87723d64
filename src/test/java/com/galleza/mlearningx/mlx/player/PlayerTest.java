package com.galleza.mlearningx.mlx.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.R;
import com.galleza.mlearningx.data.SectionListItem;
import com.galleza.mlearningx.mlx.browser.AndroidBridge;
import com.galleza.mlearningx.start.Host;
import com.galleza.mlearningx.storage.pref.P;
import com.galleza.mlearningx.ui.MLXBrowser;

import kr.imgtech.lib.zoneplayer.IMGApplication;
import kr.imgtech.lib.zoneplayer.gui.PlayerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Binding.class)
public class PlayerTest {
    private Page page;

    @Before
    public void setUp() throws Exception {
        page = new Page();
    }

    @After
    public void tearDown() {
        page.server.stop();
    }

    @Test
    public void playRemoteStreamsWithTheServersKeyAndHearsThePlayerStop() throws Exception {
        JSONObject reply = page.call(page.bridge::playRemote, Page.play(Page.lecture("student", "C1001", "O1001", 30), page.section("C1001", 1)));
        Host.settle();
        assertEquals("{\"success\":true}", reply.toString());
        Uri played = playerUri();
        List<Map<String, String>> keys = page.server.streamKeys();
        assertEquals("student", keys.get(0).get("user"));
        String secUrl = page.server.baseUrl() + "/files/C1001_01_" + (P.player().videoDefinitionHigh() ? "hd" : "sd") + ".mp4";
        assertEquals(secUrl + "?authkey=" + keys.get(0).get("key"), played.getQueryParameter("vodurl"));

        // half a minute of play, then the user leaves the player
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        Host.back();
        JSONObject update = page.js("javascript:window.mlx.updateSection(");
        assertEquals("C1001", update.getString("cCode"));
        assertEquals(1, update.getInt("sNo"));
        assertEquals(30, update.getLong("vidPos"));
        // the play's time, as the lists give it for the same play
        assertEquals(P.sectionList("student", "C1001").getVideoPlayedDate(1), update.getLong("lsTime"), 5_000);
        // StudyTimeReceiver took the same broadcast and sent the half minute to the server
        assertTrue(Host.waitFor(() -> !page.server.studyRecords().isEmpty(), 10_000));
        assertEquals("30.0", page.server.studyRecords().get(0).get("PlayTime"));
    }

    @Test
    public void playLocalServesTheDownloadedFileOnLoopback() throws Exception {
        String lecture = Page.lecture("student", "C1001", "O1001", 30);
        page.download(lecture, 2);
        JSONObject reply = page.call(page.bridge::playLocal, Page.play(lecture, page.section("C1001", 2)));
        Host.settle();
        assertEquals("{\"success\":true}", reply.toString());
        Uri played = playerUri();
        assertEquals("1", played.getQueryParameter("islocalplay"));
        String mrl = played.getQueryParameter("mrl");
        assertTrue(mrl, mrl.startsWith("http://localhost:" + IMGApplication.mZoneHttpDPort + "/"));
    }

    @Test
    public void refusedPlaysShowTheirAlertAndReplyBareFailure() throws Exception {
        // the server: a paid course for an unpaid user (14), a course it does not know (13)
        assertRefused(page.bridge::playRemote, Page.lecture("guest", "C2001", "O2001", 30), page.section("C2001", 1), R.string.lecture_illegal_access);
        assertRefused(page.bridge::playRemote, Page.lecture("student", "C1001", "X1001", 30), page.section("C1001", 1), R.string.lecture_not_available);

        // offline, on the app's own count: a course with no offline time (-99), an hour played of a one-hour limit (-98)
        String lecture = Page.lecture("student", "C1001", "O1001", 1);
        String downloaded = page.section("C1001", 3).replace("}", ",\"dsCode\":5}");
        page.download(lecture, 3);
        shadowOf(Host.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertRefused(page.bridge::playLocal, Page.lecture("student", "C1001", "O1001", 0), downloaded, R.string.lecture_offline_not_supported);
        page.call(page.bridge::playLocal, Page.play(lecture, downloaded));
        Host.settle();
        playerUri();
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        Host.settle(); // the player's report of the hour while it plays: the app says the time is used up
        Host.tap(Host.app().getString(android.R.string.ok));
        Host.back();
        assertRefused(page.bridge::playLocal, lecture, downloaded, R.string.lecture_offline_time_limit_over);
    }

    private void assertRefused(Page.BridgeCall method, String lecture, String section, int message) throws Exception {
        JSONObject reply = page.call(method, Page.play(lecture, section));
        Host.settle();
        assertEquals("{\"success\":false}", reply.toString());
        List<Dialog> dialogs = Host.dialogs();
        assertEquals(1, dialogs.size());
        List<String> texts = Host.texts(dialogs.get(0).getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(Host.app().getString(message, new JSONObject(lecture).getInt("cLimTime"))));
        dialogs.get(0).dismiss();
        assertTrue(Host.top() instanceof MLXBrowser);
    }

    private static Uri playerUri() {
        assertTrue(String.valueOf(Host.top()), Host.top() instanceof PlayerActivity);
        return Host.top().getIntent().getData();
    }

    /**
     * The MLX page's side of the app: the server stand-in, the MLX browser as the splash opens it,
     * and the bridge called as the page calls it, with the replies the page gets.
     */
    public static final class Page {
        public final StubServer server;
        public final WebView webView;
        public final AndroidBridge bridge;
        private int calls;

        public interface BridgeCall {
            void call(String paramJson, String callback, String metaJson);
        }

        public Page() throws Exception {
            server = StubServer.start(0, new File("stubs/server/data"));
            P.settings().putServerURL(server.baseUrl());
            P.settings().putPagesURL(server.baseUrl());
            webView = Host.launch(MLXBrowser.getMLXMyCrsIntent(Host.app(), false)).findViewById(R.id.webView);
            bridge = (AndroidBridge) shadowOf(webView).getJavascriptInterface("MLX");
            Host.settle();
        }

        /** Calls the bridge and waits for the page's callback, before the host acts on anything the call started. */
        public JSONObject call(BridgeCall method, String paramJson) throws Exception {
            String callback = "cb" + (++calls);
            method.call(paramJson, callback, "{}");
            return js("javascript:" + callback + "(");
        }

        /** The argument of the last script the app sent the page that starts so; waits for it. */
        public JSONObject js(String prefix) throws Exception {
            for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
                String url = shadowOf(webView).getLastLoadedUrl();
                if (url != null && url.startsWith(prefix)) {
                    return new JSONObject(url.substring(prefix.length(), url.lastIndexOf(url.endsWith(",{});") ? ",{});" : ");")));
                }
            }
            throw new AssertionError("no " + prefix + "; last: " + shadowOf(webView).getLastLoadedUrl());
        }

        /** Downloads the section through the page's downVStart, the queue service and the player library's download service. */
        public void download(String lecture, int sNo) throws Exception {
            String cCode = new JSONObject(lecture).getString("cCode");
            String uId = new JSONObject(lecture).getString("uId");
            call(bridge::downVStart, "{\"lecture\":" + lecture + ",\"sections\":[" + section(cCode, sNo) + "]}");
            assertTrue(Host.waitFor(() -> {
                SectionListItem row = App.db().sectionList().selectByCourseSection(uId, cCode, sNo);
                return row != null && row.downloadStatus == 7;
            }, 20_000));
            Host.settle();
        }

        public static String lecture(String uId, String cCode, String ocCode, int cLimTime) {
            return "{\"uId\":\"" + uId + "\",\"lType\":" + (cCode.equals("C2001") ? 1 : 0) + ",\"cCode\":\"" + cCode
                    + "\",\"ocCode\":\"" + ocCode + "\",\"aSeq\":1,\"cTerm\":\"2024\",\"cLimTime\":" + cLimTime
                    + ",\"cName\":\"" + cCode + " 강좌\",\"profName\":\"교수\",\"profId\":\"P01\"}";
        }

        public String section(String cCode, int sNo) {
            // as the server's section list gives them: C2001 has no SD video
            String files = server.baseUrl() + "/files/" + cCode + "_0" + sNo;
            String sd = cCode.equals("C2001") ? "" : files + "_sd.mp4";
            return "{\"sNo\":" + sNo + ",\"sName\":\"" + sNo + "강\",\"urlHD\":\"" + files + "_hd.mp4\",\"urlSD\":\"" + sd + "\"}";
        }

        public static String play(String lecture, String section) {
            return "{\"lecture\":" + lecture + ",\"section\":" + section + "}";
        }
    }
}

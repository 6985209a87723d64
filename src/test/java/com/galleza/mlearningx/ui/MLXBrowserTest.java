/*
 * Opens MLXBrowser on the course list page served by the StubServer and drives it the way a page
 * would, calling methods of its MLX JavaScript bridge. It reads the callback data, the JavaScript
 * the app sends back through Host.scripts, the activities started and the views shown. Network
 * state is switched through the ConnectivityManager shadow: setOnline swaps the active network
 * info, and networkReturns plays the callback given when a network comes up. Later tests feed
 * WebViewClient page and error events directly, to see which failures replace the page and which
 * leave it.
 */
package com.galleza.mlearningx.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.galleza.mlearningx.PageCalls.reply;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.R;
import com.galleza.mlearningx.mlx.browser.AndroidBridge;
import com.galleza.mlearningx.mlx.net.MLXDownloadManager;
import com.galleza.mlearningx.start.Host;
import com.galleza.mlearningx.storage.pref.P;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Binding.class, Host.Web.class})
public class MLXBrowserTest {
    private StubServer server;
    private String mlx;
    private ConnectivityManager cm;
    private NetworkInfo online;

    // Each test gets a fresh server. The active network info is saved so that setOnline(true) can
    // put it back.
    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0, new File("stubs/server/data"));
        P.settings().putServerURL(server.baseUrl());
        P.settings().putPagesURL(server.baseUrl());
        // The base of the server's page URLs; the home page is mlx plus
        // /LectureList.asp?tabmode=basic.
        mlx = server.baseUrl() + "/M/NApp/MLX";
        cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        online = cm.getActiveNetworkInfo();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private MLXBrowser open() {
        return (MLXBrowser) Host.launch(MLXBrowser.getMLXMyCrsIntent(Host.app(), true));
    }

    private static AndroidBridge bridge(MLXBrowser browser) {
        // The bridge object registered on the browser's WebView under the JavaScript name MLX.
        return (AndroidBridge) shadowOf(browser.browser()).getJavascriptInterface("MLX");
    }

    /** The data the app passed to the page's callback. */
    private static JSONObject data(String callback) {
        // Fails if the callback has received no data within 5 s.
        assertTrue(Host.waitFor(() -> reply(callback) != null, 5000));
        return reply(callback);
    }

    private void setOnline(boolean on) {
        // Offline is modelled as a DISCONNECTED Wi-Fi network info rather than no network at all;
        // online restores the saved one.
        shadowOf(cm).setActiveNetworkInfo(on ? online : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    /** What Android tells the app's network callbacks when a network comes up. */
    private void networkReturns() {
        // Calls onAvailable on every callback the app registered, then settles so their reactions
        // run.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        Host.settle();
    }

    @Test
    public void homePageBridgeAndInitialize() throws Exception {
        MLXBrowser browser = open();
        assertEquals(mlx + "/LectureList.asp?tabmode=basic", shadowOf(browser.browser()).getLastLoadedUrl());
        // Opening the page also tells it that the app resumed.
        assertTrue(Host.scripts.contains("javascript:window.mlx.onResume();"));

        bridge(browser).initialize("{\"userId\":\"student\",\"authToken\":true,"
                + "\"tBar\":{\"title\":\"내 강의실\",\"lBtnCode\":\"menu\",\"rBtnText\":\"편집\"}}", "onInit", "{\"n\":1}");
        JSONObject init = data("onInit");
        assertTrue(init.getBoolean("success"));
        assertEquals("a.AP-1.0.26", init.getJSONObject("state").getJSONObject("authToken").getString("app_ver"));
        // The third argument of initialize comes back as the callback's second argument, here
        // {"n":1}.
        assertTrue(Host.scripts.stream().anyMatch(s -> s.startsWith("javascript:onInit(") && s.endsWith(",{\"n\":1});")));
        // The page's userId logs the user in and becomes the stored user ID.
        assertTrue(App.auth().isLoggedIn());
        assertEquals("student", App.auth().getUserID());
        Host.settle();
        // Once settled, the bar is shown with tBar's title and rBtnText.
        assertEquals(View.VISIBLE, browser.findViewById(R.id.app_bar).getVisibility());
        assertEquals("내 강의실", ((TextView) browser.findViewById(R.id.barTitle)).getText().toString());
        assertEquals("편집", ((TextView) browser.findViewById(R.id.barRightButton)).getText().toString());

        // Tapping the right bar button forwards the press to the page as a script call.
        browser.findViewById(R.id.barRightButton).performClick();
        Host.settle();
        assertTrue(Host.scripts.contains("javascript:window.mlx.onTopBarRightButtonPressed();"));

        // a page without a user logs out and hides the bar
        bridge(browser).initialize("{}", "onInit2", "{}");
        assertTrue(data("onInit2").getBoolean("success"));
        Host.settle();
        assertFalse(App.auth().isLoggedIn());
        assertEquals(View.GONE, browser.findViewById(R.id.app_bar).getVisibility());
    }

    @Test
    public void authenticateUserAndLogout() throws Exception {
        MLXBrowser browser = open();
        AndroidBridge bridge = bridge(browser);

        // A blank uId is refused with success false and the error text Invalid user, and nobody is
        // logged in.
        bridge.authenticateUser("{\"uId\":\"\",\"isOAuthUser\":false}", "onBlank");
        JSONObject blank = data("onBlank");
        assertFalse(blank.getBoolean("success"));
        assertEquals("Invalid user", blank.getString("error"));
        assertFalse(App.auth().isLoggedIn());

        bridge.authenticateUser("{\"uId\":\"student\",\"isOAuthUser\":false}", "onAuth");
        // A valid user comes back under data, with uId, isOAuthUser and the app version.
        JSONObject data = data("onAuth").getJSONObject("data");
        assertEquals("student", data.getString("uId"));
        assertFalse(data.getBoolean("isOAuthUser"));
        assertEquals("a.AP-1.0.26", data.getString("appVer"));
        assertTrue(App.auth().isLoggedIn());
        assertEquals("student", App.auth().getUserID());

        // A cookie is set first so that logout can be seen removing the server's cookies; logout
        // also clears the WebView history.
        CookieManager.getInstance().setCookie(server.baseUrl(), "uId=student");
        bridge.logout("onLogout");
        assertTrue(data("onLogout").getBoolean("success"));
        assertFalse(App.auth().isLoggedIn());
        assertNull(CookieManager.getInstance().getCookie(server.baseUrl()));
        assertTrue(shadowOf(browser.browser()).wasClearHistoryCalled());
    }

    @Test
    public void callsAfterTheFirstCancelledRequestAreStillAnswered() throws Exception {
        AndroidBridge bridge = bridge(open());
        // cancelRequest is called before any request exists, and the next call must still get its
        // answer.
        bridge.cancelRequest();
        bridge.initialize("{}", "onInit", "{}");
        assertTrue(data("onInit").getBoolean("success"));
    }

    @Test
    public void downloadsReachAPageThatListensBeforeTheQueueServiceConnects() {
        MLXBrowser browser = open();
        // what the bridge does on resume, with the page's delegate set before the bind completes
        MLXDownloadManager relay = new MLXDownloadManager(bridge(browser));
        relay.bindServices();
        relay.setListening(true);
        Host.settle();
        bridge(browser).downVStart("{\"lecture\":{\"uId\":\"student\",\"lType\":0,\"cCode\":\"C1001\",\"ocCode\":\"O1001\","
                + "\"aSeq\":1,\"cTerm\":\"2024\",\"cLimTime\":30,\"cName\":\"기초 영문법\",\"profName\":\"김민준\",\"profId\":\"P01\"},"
                + "\"sections\":[{\"sNo\":1,\"sName\":\"1강\",\"urlHD\":\"" + server.baseUrl() + "/files/C1001_01_hd.mp4\",\"urlSD\":\"\"}]}",
                "started", "{}");
        // Any onDownVChange script reaching the page within 20 s counts as success.
        assertTrue(Host.waitFor(() -> Host.scripts.stream().anyMatch(s -> s.startsWith("javascript:window.mlx.onDownVChange(")), 20000));
    }

    @Test
    public void openWindowByUrlAndMenuId() throws Exception {
        MLXBrowser browser = open();
        AndroidBridge bridge = bridge(browser);

        // A url opens another MLXBrowser with that URL and FLAG_ACTIVITY_CLEAR_TOP.
        bridge.openWindow("{\"url\":\"" + mlx + "/customerCenter.asp\"}");
        Intent page = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(MLXBrowser.class.getName(), page.getComponent().getClassName());
        assertEquals(mlx + "/customerCenter.asp", page.getStringExtra(MLXBrowser.URL));
        assertTrue((page.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // Each menuId maps to one screen class in the ui package. Resolving the intent through the
        // package manager also shows that the activity is declared.
        String[][] menus = {{"LEDL", "OfflineFilesActivity"}, {"SEDL", "OfflineFilesActivity"}, {"DLQU", "DownloadQueueActivity"},
                {"POEV", "EventsActivity"}, {"GUDE", "IntroActivity"}, {"SETG", "SettingsListActivity"}};
        for (String[] menu : menus) {
            bridge.openWindow("{\"menuId\":\"" + menu[0] + "\"}");
            Intent screen = shadowOf(Host.app()).getNextStartedActivity();
            assertEquals(menu[0], "com.galleza.mlearningx.ui." + menu[1], screen.getComponent().getClassName());
            assertEquals(menu[0], screen.getComponent().getClassName(),
                    Host.app().getPackageManager().resolveActivity(screen, 0).activityInfo.name);
        }
        // An unknown menuId starts nothing.
        bridge.openWindow("{\"menuId\":\"NONE\"}");
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void extWindowGoBackToastAndClose() throws Exception {
        MLXBrowser browser = open();
        AndroidBridge bridge = bridge(browser);

        // An external url goes out as a browsable ACTION_VIEW intent.
        bridge.openExtWindow("{\"url\":\"https://www.example.org/notice\"}");
        Intent web = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.example.org/notice", web.getDataString());
        assertTrue(web.hasCategory(Intent.CATEGORY_BROWSABLE));

        // two pages of the server in the history
        shadowOf(browser.browser()).pushEntryToHistory(mlx + "/LectureList.asp?tabmode=basic");
        shadowOf(browser.browser()).pushEntryToHistory(mlx + "/customerCenter.asp");
        // With two pages in the history, goBack calls the WebView's goBack once.
        bridge.goBack();
        Host.settle();
        assertEquals(1, shadowOf(browser.browser()).getGoBackInvocations());
        // the back key on a server page goes to the page's own handler
        Host.back();
        assertTrue(Host.scripts.contains("javascript:window.onBackPressed();"));
        // The browser stays on top, so the back key did not close it.
        assertEquals(browser, Host.top());

        bridge.toast("저장했습니다");
        Host.settle();
        assertEquals("저장했습니다", ShadowToast.getTextOfLatestToast());

        // closeWindow destroys the activity, and the page is told it is pausing with
        // finishing:true.
        bridge.closeWindow();
        Host.settle();
        assertTrue(browser.isDestroyed());
        assertTrue(Host.scripts.contains("javascript:window.mlx.onPause({finishing:true});"));
    }

    @Test
    public void offlinePanelUntilNetworkReturns() throws Exception {
        // Offline before opening: no URL is loaded, and the offline panel shows instead.
        setOnline(false);
        MLXBrowser browser = open();
        assertNull(shadowOf(browser.browser()).getLastLoadedUrl());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.workOffline).getVisibility());
        // nobody logged in: nothing offline to show
        assertEquals(View.GONE, browser.findViewById(R.id.work_offline).getVisibility());

        // Opening a page while offline starts nothing and shows the network-needed toast.
        bridge(browser).openWindow("{\"url\":\"" + mlx + "/customerCenter.asp\"}");
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        assertEquals(Host.app().getString(R.string.msg_network_needed_to_proceed), ShadowToast.getTextOfLatestToast());

        // Retrying while still offline keeps the panel up; after going online, the same tap hides
        // it.
        Host.tap("다시 시도");
        assertEquals(View.VISIBLE, browser.findViewById(R.id.workOffline).getVisibility());

        setOnline(true);
        Host.tap("다시 시도");
        assertEquals(View.GONE, browser.findViewById(R.id.workOffline).getVisibility());
        // the network coming back loads the page
        networkReturns();
        assertEquals(mlx + "/LectureList.asp?tabmode=basic", shadowOf(browser.browser()).getLastLoadedUrl());
    }

    @Test
    public void workOfflineOpensOfflineFilesAsRoot() {
        // A logged-in user makes the offline option appear when the browser opens without a
        // network.
        App.auth().setUserID("student");
        App.auth().setLogin(true, true);
        setOnline(false);
        MLXBrowser browser = open();
        assertEquals(View.VISIBLE, browser.findViewById(R.id.work_offline).getVisibility());

        Host.tap(((TextView) browser.findViewById(R.id.work_offline)).getText().toString());
        // OfflineFilesActivity replaces the browser as the only activity in the task.
        assertEquals(1, Host.task().size());
        assertEquals(OfflineFilesActivity.class, Host.top().getClass());
    }

    @Test
    public void failedPageShowsErrorPageOnceAndLeavesItWhenOnline() {
        MLXBrowser browser = open();
        WebView web = browser.browser();
        String home = mlx + "/LectureList.asp?tabmode=basic";
        String error = mlx + "/error.html";

        // A main-frame error on the home page loads error.html under the same base.
        shadowOf(web).getWebViewClient().onPageStarted(web, home, null);
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", home);
        assertEquals(error, shadowOf(web).getLastLoadedUrl());

        // the error page failing too does not load it again
        shadowOf(web).getWebViewClient().onPageStarted(web, error, null);
        // When error.html itself fails, it is not loaded a second time, so pages() holds it once.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", error);
        assertEquals(1, Collections.frequency(((Host.Web) shadowOf(web)).pages(), error));

        // back online on the error page: back to the page that failed
        networkReturns();
        // With the error page shown, a returning network goes back once to the page that failed.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void aFailingImageLeavesThePageShown() {
        MLXBrowser browser = open();
        WebView web = browser.browser();
        String home = mlx + "/LectureList.asp?tabmode=basic";
        // A request that is not for the main frame, here the page's icon.
        WebResourceRequest image = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(mlx + "/favicon.ico"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };

        // A 404 for it leaves the home page as the last load.
        shadowOf(web).getWebViewClient().onReceivedHttpError(web, image,
                new WebResourceResponse("image/x-icon", "UTF-8", 404, "Not Found", null, null));
        assertEquals(home, shadowOf(web).getLastLoadedUrl());
        // A connection error for it also loads nothing new.
        shadowOf(web).getWebViewClient().onReceivedError(web, image, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        });
        assertEquals(home, shadowOf(web).getLastLoadedUrl());
    }
}

/*
 * Tests screens that are opened only through their own static show methods: events, intro, legal
 * pages, work mode select, the two browsers, the alert dialog activity and task clearing. Before
 * each test a stub server starts on a free port, and both the server and pages URLs point at its
 * base URL; it is stopped after each test. open() runs a show call against a throwaway
 * FragmentActivity, takes the intent that the call started off Robolectric's queue and lets Host
 * launch it. The test therefore sees exactly the screen and extras that the app's own code asked
 * for. setOnline swaps the active network so the same screens can be checked with and without a
 * connection.
 */
package com.galleza.mlearningx.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.R;
import com.galleza.mlearningx.start.Host;
import com.galleza.mlearningx.storage.pref.P;
import com.galleza.mlearningx.ui.adapters.ViewFragmentPagerAdapter;
import com.galleza.mlearningx.ui.dialogs.AlertDialogActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import stubserver.StubServer;

/** The events screen, the intro, the legal pages and the screens only their own show() opens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private StubServer server;

    @Before
    public void setUp() throws IOException, IllegalAccessException {
        server = StubServer.start(0, new File("stubs/server/data"));
        P.settings().putServerURL(server.baseUrl());
        P.settings().putPagesURL(server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the app's own show call from a caller screen and lets the host start what it asked for. */
    private static Activity open(Consumer<FragmentActivity> show) {
        // setup() takes the caller through create, start and resume, so show runs against a live
        // activity.
        show.accept(Robolectric.buildActivity(FragmentActivity.class).setup().get());
        return launchStarted();
    }

    private static Activity launchStarted() {
        return Host.launch(shadowOf(Host.app()).getNextStartedActivity());
    }

    private static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online means a connected Wi-Fi network; offline means no active network at all.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void eventsListedInTheirGroupsAndTapOpensThePage() {
        Activity events = open(EventsActivity::show);
        ViewPager pager = events.findViewById(R.id.view_pager);
        // The event groups arrive from the stub server, so the test waits up to 10 seconds for
        // three pages (all events plus two groups), then settles pending UI work.
        assertTrue(Host.waitFor(() -> pager.getAdapter().getCount() == 3, 10_000));
        Host.settle();

        TabLayout tabs = events.findViewById(R.id.tab_layout);
        assertEquals(events.getString(R.string.event_all), tabs.getTabAt(0).getText());
        assertEquals("진행중 이벤트", tabs.getTabAt(1).getText());
        assertEquals("신규 강좌", tabs.getTabAt(2).getText());
        for (int i = 0; i < 3; i++) {
            // each tab, "all" too, shows its name in its own view
            assertEquals(tabs.getTabAt(i).getText(), ((TextView) tabs.getTabAt(i).getCustomView()).getText());
        }
        // Loading the events stores the served version in the settings.
        assertEquals(202401150900L, P.settings().getEventLocalVersion());

        ViewFragmentPagerAdapter adapter = (ViewFragmentPagerAdapter) pager.getAdapter();
        // Pager item 0 is the list of all events and item 1 the first group; the served data gives
        // 3 and 2 items.
        RecyclerView all = adapter.getItem(0).getView().findViewById(android.R.id.list);
        RecyclerView group1 = adapter.getItem(1).getView().findViewById(android.R.id.list);
        assertEquals(3, all.getAdapter().getItemCount());
        assertEquals(2, group1.getAdapter().getItemCount());

        // Tapping the second event sends a VIEW intent out of the app; Host.outside records such
        // intents, and the last one is checked.
        all.findViewHolderForAdapterPosition(1).itemView.performClick();
        Host.settle();
        Intent web = Host.outside.get(Host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(server.baseUrl() + "/files/event2.html", web.getDataString());
    }

    @Test
    public void eventsNeedTheNetwork() {
        setOnline(false);
        FragmentActivity caller = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        assertFalse(EventsActivity.show(caller));
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        assertEquals(caller.getString(R.string.msg_network_needed_to_proceed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void introPagesAndShowNoMoreStoresTheVersion() {
        // The startup intro, as SplashActivity builds it.
        Activity intro = Host.launch(IntroActivity.getIntent(Host.app(), true));
        ViewPager pager = intro.findViewById(R.id.home_banner_pager_view);
        // The startup intro has 6 pages.
        assertEquals(6, pager.getAdapter().getCount());

        Host.tap("다시 보지 않기");
        // The show-no-more tap closes the intro, stores the current intro version, and makes
        // getIntent return null so startup skips the intro.
        assertNull(Host.top());
        assertEquals(P.settings().getIntroCurrent(), P.settings().getIntroVersion());
        assertNull(IntroActivity.getIntent(Host.app(), true));

        // The guide from the menu still opens, without the footer, and skip closes it.
        Activity guide = open(c -> IntroActivity.show(c, false));
        assertFalse(guide.findViewById(R.id.footer_show_no_more).isShown());
        Host.tap("건너뛰기");
        assertNull(Host.top());
    }

    @Test
    public void legalPagesLoadTheirUrlOnlineAndTheirAssetOffline() throws IOException {
        List<Consumer<FragmentActivity>> shows = Arrays.asList(
                WebBrowserActivity::showEULA, WebBrowserActivity::showTermsAndConditions, WebBrowserActivity::showPrivacyPolicy);
        // Each row pairs a page's online URL resource with its offline asset resource, in the
        // order of the show calls above.
        int[][] urls = {
                {R.string.assert_eula_url, R.string.assert_eula},
                {R.string.assert_toc_url, R.string.assert_toc},
                {R.string.assert_privacy_policy_url, R.string.assert_privacy_policy}};
        // Pass 0 is online and reads column 0, the URL; pass 1 is offline and reads column 1, the
        // asset.
        for (int online = 0; online < 2; online++) {
            setOnline(online == 0);
            for (int i = 0; i < shows.size(); i++) {
                Activity page = open(shows.get(i));
                WebView web = page.findViewById(R.id.browser);
                String url = page.getString(urls[i][online]);
                assertEquals(url, shadowOf(web).getLastLoadedUrl());
                if (online == 1) {
                    // The offline page is one of the app's own assets.
                    assertTrue(url.startsWith("file:///android_asset/"));
                    // Opening the asset throws IOException if the file is not packaged, which
                    // fails the test; the stream is closed at once.
                    page.getAssets().open(url.substring("file:///android_asset/".length())).close();
                }
            }
        }
    }

    @Test
    public void workModeSelectOffersOfflineFilesAndClosesWhenOnline() {
        // While logged in and offline, the screen offers the offline files button and hides the
        // go-online one.
        App.auth().setLogin(true, true);
        setOnline(false);
        Activity select = open(c -> WorkModeSelectActivity.show(c, true));
        assertTrue(select.findViewById(R.id.work_offline).isShown());
        assertFalse(select.findViewById(R.id.go_online).isShown());
        select.findViewById(R.id.work_offline).performClick();
        Intent offline = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(OfflineFilesActivity.class.getName(), offline.getComponent().getClassName());

        // A second instance is opened; once the network is back, the retry button closes it.
        open(c -> WorkModeSelectActivity.show(c, false));
        setOnline(true);
        Host.tap("다시 시도");
        assertNull(Host.top());
    }

    @Test
    public void advBrowserLoadsItsPageAndThePageCanCloseIt() {
        String url = server.baseUrl() + "/M/NApp/MLX/customerCenter.asp";
        Activity adv = open(c -> AdvBrowserActivity.show(c, "고객센터", url, true, false));
        WebView web = adv.findViewById(R.id.webview);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The page is requested with an X-Api-Level header carrying the device's SDK level.
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), shadowOf(web).getLastAdditionalHttpHeaders().get("X-Api-Level"));
        assertTrue(Host.texts(adv.getWindow().getDecorView()).contains("고객센터"));

        ((AdvBrowserActivity.AndroidBridge) shadowOf(web).getJavascriptInterface("android")).cancelAndClose();
        Host.settle();
        assertNull(Host.top());
    }

    @Test
    public void webBrowserBackKeyGoesBackInThePageBeforeClosing() {
        String url = server.baseUrl() + "/M/NApp/MLX/customerCenter.asp";
        Activity page = open(c -> WebBrowserActivity.show(c, "고객센터", url, true, false));
        WebView web = page.findViewById(R.id.browser);
        // the user followed a link on the page
        shadowOf(web).pushEntryToHistory(url);
        shadowOf(web).pushEntryToHistory(server.baseUrl() + "/M/NApp/MLX/notice.asp");
        Host.back();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(page, Host.top());
    }

    @Test
    public void alertDialogActivityShowsTheMessageAndOkClosesIt() {
        // show is given the application context; launchStarted then starts the intent it queued.
        AlertDialogActivity.show(Host.app(), R.string.msg_cache_cleared);
        launchStarted();
        assertTrue(Host.top() instanceof AlertDialogActivity);
        assertTrue(Host.texts(Host.dialogs().get(0).getWindow().getDecorView())
                .contains(Host.app().getString(R.string.msg_cache_cleared)));
        Host.tap(Host.app().getString(android.R.string.ok));
        assertNull(Host.top());
    }

    @Test
    public void clearTaskEmptiesTheTask() {
        Activity intro = open(c -> IntroActivity.show(c, false));
        ClearTaskActivity.finishAndRemoveTask(intro);
        // peekNextStartedActivity leaves the intent queued instead of taking it off.
        Intent clear = shadowOf(Host.app()).peekNextStartedActivity();
        // Masking keeps only the two task flags, so other flags on the intent do not affect the
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, clear.getFlags()
                & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        Host.settle();
        assertTrue(intro.isFinishing());
        assertNull(Host.top());
    }
}

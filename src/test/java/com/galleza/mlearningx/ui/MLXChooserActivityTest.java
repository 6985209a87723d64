/*
 * Tests the screen that picks between the file queue and the two MLX modes, run under Robolectric
 * with Host's binding shadow. Before each test a stub HTTP server serves the files under
 * stubs/server/data on a free port, and both the server and pages settings point at it; the server
 * is stopped after each test. The tests launch the chooser through Host, press its buttons and
 * check which activity each one starts and what MLX mode it stores. They also check that the demo
 * splash first loads the error page and then hands over to the browser, and that with no network
 * it only shows a toast.
 */
package com.galleza.mlearningx.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.galleza.mlearningx.R;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Binding.class)
public class MLXChooserActivityTest {
    private StubServer server;
    private String pages;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the stub server take any free port; port() and baseUrl() then report the one
        // it actually bound.
        server = StubServer.start(0, new File("stubs/server/data"));
        // the same stand-in under two names, so it shows which setting a URL came from
        P.settings().putServerURL("http://localhost:" + server.port());
        pages = server.baseUrl();
        P.settings().putPagesURL(pages);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds an explicit intent for the chooser and lets Host start it, returning the running
     * activity.
     */
    private static Activity chooser() {
        return Host.launch(new Intent(Host.app(), MLXChooserActivity.class));
    }

    @Test
    public void buttonsStoreModeAndOpenTheirScreen() {
        Activity chooser = chooser();
        // Each row holds the button text, the activity it must start and the MLX mode it must
        // store; null skips the mode check. For example "MLX" must start SplashActivity and store
        // mode 1.
        Object[][] buttons = {{"Files", DownloadQueueActivity.class, null}, {"MLX", SplashActivity.class, 1},
                {"MLX Demo", MLXSplashActivity.class, 2}};
        for (Object[] b : buttons) {
            ArrayList<View> found = new ArrayList<>();
            // findViewsWithText matches any view whose text contains the word, ignoring case, so
            // "MLX" also finds "MLX Demo".
            chooser.getWindow().getDecorView().findViewsWithText(found, (String) b[0], View.FIND_VIEWS_WITH_TEXT);
            // Keeps only the view whose text equals the label exactly, so get(0) presses the
            // intended button.
            found.removeIf(v -> !b[0].equals(((TextView) v).getText().toString()));
            found.get(0).performClick();

            // getNextStartedActivity takes the intent off the shadow application's queue, so each
            // pass reads the intent that its own click started.
            Intent started = shadowOf(Host.app()).getNextStartedActivity();
            assertEquals(((Class<?>) b[1]).getName(), started.getComponent().getClassName());
            // The button label is the assertion message, so a failure names the button.
            if (b[2] != null) assertEquals((String) b[0], b[2], P.settings().getMLXMode());
            if (b[1] == SplashActivity.class) {
                assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
            }
        }
    }

    @Test
    public void demoSplashLoadsPagesThenOpensBrowser() {
        chooser();
        Host.tap("MLX Demo");
        Activity splash = Host.top();
        assertEquals(MLXSplashActivity.class, splash.getClass());
        WebView web = splash.findViewById(R.id.webView);
        assertEquals(pages + "/error.html", shadowOf(web).getLastLoadedUrl());

        // Robolectric's WebView loads nothing, so the test ends the page load by hand to let the
        // splash move on.
        shadowOf(web).getWebViewClient().onPageFinished(web, pages + "/error.html");
        Host.settle();
        // The splash is gone: the task holds only the chooser with the browser above it.
        assertEquals(Arrays.asList(MLXChooserActivity.class, MLXBrowser.class),
                Host.task().stream().map(Object::getClass).collect(Collectors.toList()));
        assertEquals(pages + "/lectures.html?lType=1", Host.top().getIntent().getStringExtra(MLXBrowser.URL));
    }

    @Test
    public void demoSplashOfflineOnlyAsksForNetwork() {
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a disconnected Wi-Fi network as the active one, so the app sees no connection.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        chooser();
        Host.tap("MLX Demo");
        // The tap opened no screen: the chooser is still alone in its task.
        assertEquals(1, Host.task().size());
        assertEquals(MLXChooserActivity.class, Host.top().getClass());
        assertEquals(Host.app().getString(R.string.msg_network_needed_to_proceed), ShadowToast.getTextOfLatestToast());
    }
}

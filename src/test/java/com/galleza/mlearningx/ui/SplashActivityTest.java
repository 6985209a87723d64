/*
 * Robolectric tests that start the app from the launcher against a stub server and click through
 * the splash's EULA and permission dialogs with Host's taps. They then check the resulting task,
 * the stored settings and what the server recorded. Each test gets a fresh server whose base URL
 * is stored as both the server and pages URL before any launch, and the server is stopped
 * afterwards. Host.launch clears only Host's own task and service state, so what the app stored in
 * its preferences carries into a second launch within the same test.
 */
package com.galleza.mlearningx.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.pm.PackageManager;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.R;
import com.galleza.mlearningx.start.Host;
import com.galleza.mlearningx.storage.pref.P;
import com.galleza.mlearningx.utils.PathUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Binding.class, Host.Web.class})
public class SplashActivityTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0, new File("stubs/server/data"));
        // Set before any launch so the splash's first requests already reach this server.
        P.settings().putServerURL(server.baseUrl());
        P.settings().putPagesURL(server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String dialogTexts() {
        // Exactly one dialog must be showing, so a stacked or missing dialog fails here instead of
        // the wrong one being read; the texts come back in drawing order, joined by List.toString.
        assertEquals(1, Host.dialogs().size());
        return Host.texts(Host.dialogs().get(0).getWindow().getDecorView()).toString();
    }

    /** The launcher start up to the course list: EULA, the permission note, then the work behind the splash. */
    private static void acceptEulaAndPermissions() {
        Host.launch(Host.launcher());
        assertTrue(Host.top() instanceof SplashActivity);
        Host.tap("동의");
        assertTrue(dialogTexts().contains(Host.app().getString(R.string.msg_need_permissions)));
        Host.tap(Host.app().getString(android.R.string.ok));
    }

    private static void assertCourseListWithIntro() {
        // Maps the activities to their classes so one equality check covers the whole stack,
        // bottom first: the browser under the intro.
        List<Class<?>> task = Arrays.asList(Host.task().stream().map(Object::getClass).toArray(Class<?>[]::new));
        assertEquals(Arrays.asList(MLXBrowser.class, IntroActivity.class), task);
        // endsWith, because the URL begins with the stub server's base URL and that changes from
        // run to run.
        assertTrue(Host.task().get(0).getIntent().getStringExtra(MLXBrowser.URL)
                .endsWith("/M/NApp/MLX/LectureList.asp?tabmode=basic"));
    }

    @Test
    public void startFromLauncher() {
        acceptEulaAndPermissions();
        assertCourseListWithIntro();
        assertEquals(P.settings().getEULACurrent(), P.settings().getEULAVersion());
        assertEquals(PackageManager.PERMISSION_GRANTED, Host.app().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertEquals("mltests", server.provisions().get(0).get("user"));
        assertFalse(App.provisioner().isNotProvisionedForUser("mltests"));
        assertEquals(30, P.settings().getAppVersion());
        assertTrue(PathUtils.getEvents().length() > 0);
        assertTrue(P.notifications().showBadge("event"));

        // the next start, in a new process (nobody logged in): no EULA, no permission note, no provisioning again
        App.auth().setLogin(false, false);
        // ShadowDialog keeps every dialog ever shown, so an unchanged count after the relaunch
        // means the second start showed none.
        int shown = ShadowDialog.getShownDialogs().size();
        Host.launch(Host.launcher());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertCourseListWithIntro();
        assertEquals(1, server.provisions().size());
    }

    @Test
    public void declinedEulaOrUnreachableServer() {
        Host.launch(Host.launcher());
        Host.tap("동의 안 함");
        // A null top means the task emptied: declining finished the splash and started nothing.
        assertNull(Host.top());
        assertEquals(0, P.settings().getEULAVersion());

        // provisioning fails: the splash says so and OK goes on unprovisioned
        server.stop();
        acceptEulaAndPermissions();
        assertTrue(Host.top() instanceof SplashActivity);
        assertTrue(dialogTexts().contains(Host.app().getString(R.string.msg_network_disconnect_format, "KSE")));
        Host.tap(Host.app().getString(android.R.string.ok));
        assertCourseListWithIntro();
        assertTrue(App.provisioner().isNotProvisionedForUser("mltests"));
        assertFalse(PathUtils.getEvents().exists());
    }
}

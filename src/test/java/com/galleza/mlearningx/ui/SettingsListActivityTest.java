/*
 * Tests the settings screen as the drawer opens it, under Robolectric with Host's binding shadow.
 * Before each test SettingsListActivity.show runs against a throwaway activity, and Host launches
 * the intent it started. Helpers read the texts of the top dialog or of the screen, pick a choice
 * in a list dialog and wait for it to close, read the toolbar title, and fetch the last intent
 * sent out of the app. The tests walk the groups and their rows, check that pickers store choices
 * in the preferences, and check cache cleanup, the share and review rows, and the player error
 * report.
 */
package com.galleza.mlearningx.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.TextView;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.R;
import com.galleza.mlearningx.net.UrlHelper;
import com.galleza.mlearningx.start.Host;
import com.galleza.mlearningx.storage.pref.P;
import com.galleza.mlearningx.utils.PathUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/** The settings screen as the drawer opens it: each visible row does what it says. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Binding.class)
public class SettingsListActivityTest {
    private Activity settings;

    @Before
    public void open() throws IllegalAccessException {
        SettingsListActivity.show(Robolectric.buildActivity(Activity.class).setup().get());
        settings = Host.launch(shadowOf(Host.app()).getNextStartedActivity());
    }

    private List<String> shown() {
        // While any dialog is showing, the most recent one is read instead of the screen.
        return Host.texts(Host.dialogs().isEmpty() ? Host.top().getWindow().getDecorView()
                : Host.dialogs().get(Host.dialogs().size() - 1).getWindow().getDecorView());
    }

    /** Picks a choice of the list dialog on top; the dialog closes once the pick is handled. */
    private void choose(String choice) {
        Dialog list = Host.dialogs().get(Host.dialogs().size() - 1);
        Host.tap(choice);
        // Waits up to 2 seconds for the picked dialog to close before the test reads the stored
        // value.
        assertTrue(Host.waitFor(() -> !list.isShowing(), 2_000));
    }

    private String title() {
        return ((TextView) settings.findViewById(R.id.toolbar).findViewById(R.id.title)).getText().toString();
    }

    private Intent lastOutside() {
        return Host.outside.get(Host.outside.size() - 1);
    }

    @Test
    public void listShowsTheGroupsAndEachOpensItsRows() {
        assertTrue(shown().containsAll(Arrays.asList(settings.getString(R.string.settings_app),
                settings.getString(R.string.settings_player), settings.getString(R.string.settings_social),
                settings.getString(R.string.settings_network), settings.getString(R.string.settings_legal))));
        // The debug group is not listed.
        assertFalse(shown().contains(settings.getString(R.string.settings_debug)));

        Host.tap(settings.getString(R.string.settings_app));
        // Opening the app group shows its rows, including the version row, and renames the
        // toolbar.
        assertTrue(shown().contains("출시명 (AP-1.0.26), 버전 코드 (26)"));
        assertFalse(shown().contains("WebView Layer Mode"));
        assertEquals(settings.getString(R.string.settings_app), title());

        Host.back();
        assertEquals(settings.getString(R.string.title_settings), title());
        // Back returns to the group list: the title resets and the app group's rows are gone.
        assertFalse(shown().contains("화면 고정"));
    }

    @Test
    public void pickersStoreTheChoice() {
        Host.tap(settings.getString(R.string.settings_app));
        Host.tap("화면 고정");
        choose("세로 고정");
        // Picking the second choice stores index 1 and applies sensor portrait to the screen at
        // once.
        assertEquals(1, P.settings().getOrientationLockIndex());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, settings.getRequestedOrientation());
        assertTrue(shown().contains("세로 고정"));
        Host.back();

        Host.tap(settings.getString(R.string.settings_player));
        Host.tap("영상 품질 설정");
        assertTrue(shown().contains(settings.getString(R.string.video_def_desc)));
        choose("고화질");
        assertEquals(1, P.player().getVideoDefinition());
        Host.back();

        Host.tap(settings.getString(R.string.settings_network));
        Host.tap("데이터 네트워크 허용");
        choose("사용안함");
        assertFalse(P.settings().getDataEnabled());
        // Turning data off stores false and leaves no further dialog.
        assertTrue(Host.dialogs().isEmpty());
        Host.tap("데이터 네트워크 허용");
        choose("사용");
        assertTrue(P.settings().getDataEnabled());
        // Turning data on stores true and opens a warning dialog, which shown() reads.
        assertTrue(shown().contains(settings.getString(R.string.msg_data_warning)));
    }

    @Test
    public void cacheCleanupDeletesOnlySectionFoldersNothingKeeps() throws IOException {
        // A file in section 1's lecture folder and one in section 2's documents folder; the
        // cleanup must remove the first folder and keep the documents.
        File orphan = new File(PathUtils.getLecturesPath("C100", 1), "part.tmp");
        File docs = new File(PathUtils.getLecturesDocumentsDir("C100", 2), "notes.pdf");
        for (File f : new File[]{orphan, docs}) {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), new byte[]{1});
        }
        Host.tap(settings.getString(R.string.settings_app));
        Host.tap("임시파일 제거");
        // Cleanup reports through a dialog, so the test waits up to 5 seconds for one to appear.
        assertTrue(Host.waitFor(() -> !Host.dialogs().isEmpty(), 5_000));
        assertTrue(shown().contains(settings.getString(R.string.msg_cache_cleared)));
        assertFalse(orphan.getParentFile().exists());
        assertTrue(docs.exists());
    }

    @Test
    public void socialRowsShareAndReviewTheStoreLink() {
        // The store link is built from the package name; the share text must equal the share
        // message with "(LINK)" replaced by it.
        String store = settings.getString(R.string.link_store, App.PACKAGE_NAME);
        Host.tap(settings.getString(R.string.settings_social));
        Host.tap("친구에게 알려 주기");
        // Sharing sends a chooser whose EXTRA_INTENT holds the SEND intent.
        Intent send = lastOutside().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(settings.getString(R.string.share_message).replace("(LINK)", store), send.getStringExtra(Intent.EXTRA_TEXT));

        Host.tap("사용자 평 적기");
        assertEquals(Intent.ACTION_VIEW, lastOutside().getAction());
        assertEquals(store, lastOutside().getDataString());
    }

    @Test
    public void playerErrorReportOpensThePlayGuide() throws IOException {
        // This test starts its own stub server and stops it in the finally block even when an
        // assertion fails.
        StubServer server = StubServer.start(0, new File("stubs/server/data"));
        try {
            P.settings().putServerURL(server.baseUrl());
            App.auth().setLogin(true, true);
            Host.tap(settings.getString(R.string.settings_player));
            Host.tap("플레이어 오류 신고");
            assertTrue(Host.top() instanceof MLXBrowser);
            // The browser is opened with the play guide URL that UrlHelper builds from a null
            // argument.
            assertEquals(UrlHelper.getMLXPlayGuideUrl(null), Host.top().getIntent().getStringExtra("mlx.browser.url"));
        } finally {
            server.stop();
        }
    }
}

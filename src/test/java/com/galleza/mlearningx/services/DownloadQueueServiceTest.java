/*
 * Exercises the page's video download calls end to end. Each test launches the course browser,
 * takes its MLX JavaScript bridge, and calls downVStart, downVPause, downVResume, downVStop or
 * downVDelete with JSON built around the one LECTURE object. Results are read three ways: the
 * callback replies and the onDownVChange and onDownVProgress calls that PageCalls records, the
 * section rows in App.db(), and the files and download log of the StubServer. Hold is a callback
 * registered directly on DownloadQueueService that blocks the first transfer, so a pause or stop
 * can be sent while it is in flight. Its releaseWhenStopping must come after that call, and
 * tearDown frees any hold still waiting.
 */
package com.galleza.mlearningx.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.galleza.mlearningx.PageCalls.reply;

import android.app.Activity;
import android.os.RemoteException;
import android.webkit.WebView;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.IDownloadQueueService;
import com.galleza.mlearningx.IDownloadQueueServiceCallback;
import com.galleza.mlearningx.PageCalls;
import com.galleza.mlearningx.R;
import com.galleza.mlearningx.data.SectionListItem;
import com.galleza.mlearningx.mlx.browser.AndroidBridge;
import com.galleza.mlearningx.start.Host;
import com.galleza.mlearningx.storage.pref.P;
import com.galleza.mlearningx.ui.MLXBrowser;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kr.imgtech.lib.zoneplayer.gui.download.ContentFileManager;
import kr.imgtech.lib.zoneplayer.gui.download.ContentsDatabase2;
import stubserver.StubServer;

/**
 * Jobs 6 and 7: the page's download bridge calls on lecture videos, through VideoDownloader, the
 * DownloadQueueService and the player library's DownloadService3, with files from the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Binding.class, Host.Web.class})
public class DownloadQueueServiceTest {
    // The lecture that every request embeds; its uId and cCode are the user and course that row(),
    // status() and the server's download log are checked against.
    private static final String LECTURE = "{\"uId\":\"student\",\"lType\":0,\"cCode\":\"C1001\",\"ocCode\":\"O1001\",\"aSeq\":1,"
            + "\"cTerm\":\"2024.01.01 ~ 2024.12.31\",\"cLimTime\":30,\"cName\":\"기초 영문법\",\"profName\":\"김민준\",\"profId\":\"P01\"}";

    private StubServer server;
    private AndroidBridge bridge;
    // Set only by tests that block a transfer; tearDown uses it to free a callback that is still
    // waiting.
    private Hold hold;

    @Before
    public void setUp() throws IOException {
        // Serves the files under stubs/server/data, the same directory serverFile() reads, so
        // downloaded bytes can be compared with the originals.
        server = StubServer.start(0, new File("stubs/server/data"));
        // Both the server address and the pages address point at this server, so page loads and
        // video requests reach it.
        P.settings().putServerURL(server.baseUrl());
        P.settings().putPagesURL(server.baseUrl());
        Activity browser = Host.launch(MLXBrowser.getMLXMyCrsIntent(Host.app(), true));
        // The object the browser registered under the JavaScript name MLX; tests call its methods
        // as the page would.
        bridge = (AndroidBridge) shadowOf((WebView) browser.findViewById(R.id.webView)).getJavascriptInterface("MLX");
        // The download delegate is enabled first, and the test waits for its callback reply, so no
        // test sends download calls before the bridge has answered it.
        bridge.setDownloadDelegate("{\"enable\":true}", "delegate", "{}");
        assertTrue(Host.waitFor(() -> reply("delegate") != null, 5000));
    }

    @After
    public void tearDown() {
        // Counting letGo down here releases a callback still blocked in onStarted when a test ends
        // early, so the worker thread is not held for the rest of its 20 s wait.
        if (hold != null) hold.letGo.countDown();
        server.stop();
    }

    @Test
    public void queuedVideoArrivesFromTheServerAndThePageFollowsIt() throws Exception {
        // the page hears progress at most every 3 s, counted from the bridge's start
        Host.waitFor(() -> false, 3100);
        // The 3.1 s wait above has already used up the first 3 s window. The first progress of
        // this short download is therefore sent rather than suppressed, and the onDownVProgress
        // check below depends on that.
        bridge.downVStart(request("sections", 1), "started", "{}");

        // The run counts as finished only when three things hold together: the row has reached
        // status 7, the server has logged a download, and the page was last sent code 5.
        assertTrue(Host.waitFor(() -> status(1) == 7 && !server.downloads().isEmpty() && lastCode(1) == 5, 20000));
        assertEquals("{\"success\":true}", reply("started").toString());
        // Compares, byte for byte, the file the library recorded for the row with the server's
        // copy.
        assertArrayEquals(serverFile("C1001_01_hd.mp4"), Files.readAllBytes(video(1).toPath()));
        assertEquals("C1001", server.downloads().get(0).get("CrsCode"));
        assertEquals("1", server.downloads().get(0).get("CrsSecNo"));
        // queued (1), processing (3), complete (5), as JS codes
        assertEquals(Arrays.asList(1, 3, 5), dsCodes(1, true));
        // Only one section was queued, so the last change event must carry isLast with a queue
        // size of 1.
        List<JSONObject> changes = PageCalls.calls("window.mlx.onDownVChange");
        assertTrue(changes.get(changes.size() - 1).getBoolean("isLast"));
        assertEquals(1, changes.get(changes.size() - 1).getInt("qSize"));
        // The first progress report names the section and gives progress as a fraction between 0
        // and 1.
        JSONObject progress = PageCalls.calls("window.mlx.onDownVProgress").get(0);
        assertEquals("C1001", progress.getString("cCode"));
        assertEquals(1, progress.getInt("sNo"));
        assertEquals(1, progress.getInt("qSize"));
        assertTrue(progress.getDouble("progress") >= 0 && progress.getDouble("progress") <= 1);
    }

    @Test
    public void pauseStopsTheTransferAndResumeFinishesIt() throws Exception {
        // nothing is downloading and the page's section is only queued
        bridge.downVPause(request("section", 1, 1), "refused", "{}");
        assertTrue(Host.waitFor(() -> reply("refused") != null, 5000));
        assertFalse(reply("refused").getBoolean("success"));

        // Registered before the start so that the very first transfer blocks in onStarted;
        // awaitInFlight returns once it has.
        hold = Hold.firstTransfer();
        bridge.downVStart(request("sections", 1), "started", "{}");
        hold.awaitInFlight();
        // resuming what is not paused while the queue downloads is refused
        bridge.downVResume(request("section", 1, 3), "notPaused", "{}");
        // Pause uses the same processing code. releaseWhenStopping then waits until the service is
        // inside stopWorker before freeing the blocked callback, so the pause lands mid-transfer.
        bridge.downVPause(request("section", 1, 3), "paused", "{}");
        hold.releaseWhenStopping();
        // Paused shows as 2, both in the row and among the codes sent to the page.
        assertTrue(Host.waitFor(() -> status(1) == 2 && dsCodes(1, false).contains(2), 20000));
        assertFalse(reply("notPaused").getBoolean("success"));
        assertTrue(reply("paused").getBoolean("success"));
        assertTrue(server.downloads().isEmpty());

        // A dsCode of 2 matches the paused code the page was just sent. The transfer then runs to
        // the end, and the full file must match the server's copy.
        bridge.downVResume(request("section", 1, 2), "resumed", "{}");
        assertTrue(Host.waitFor(() -> status(1) == 7 && lastCode(1) == 5, 20000));
        assertTrue(reply("resumed").getBoolean("success"));
        assertArrayEquals(serverFile("C1001_01_hd.mp4"), Files.readAllBytes(video(1).toPath()));
    }

    @Test
    public void stopDropsTheRunningAndTheWaitingSections() throws Exception {
        hold = Hold.firstTransfer();
        // Two sections are queued: section 1 runs and blocks in the hold, while section 2 waits.
        bridge.downVStart(request("sections", 1, 2), "started", "{}");
        hold.awaitInFlight();
        // The path that ContentFileManager gives section 1. It already exists while the transfer
        // is held, which lets the test watch it being removed.
        File partial = videoPath(1, "C1001_01_hd.mp4");
        assertTrue(partial.exists());

        bridge.downVStop(request("sections", 1, 2), "stopped", "{}");
        hold.releaseWhenStopping();
        // Stopped means both rows are deleted, code 0 has been sent to the page for each section,
        // and the partial file is gone.
        assertTrue(Host.waitFor(() -> row(1) == null && row(2) == null && lastCode(1) == 0 && lastCode(2) == 0
                && !partial.exists(), 20000));
        assertTrue(reply("stopped").getBoolean("success"));
        assertTrue(server.downloads().isEmpty());

        // nothing of the course is stored any more
        bridge.downVStop(request("sections", 1), "again", "{}");
        // With both rows gone, a second stop for section 1 has nothing to act on.
        assertTrue(Host.waitFor(() -> reply("again") != null, 5000));
        assertFalse(reply("again").getBoolean("success"));
    }

    @Test
    public void deletingADownloadedVideoRemovesItsFileAndRow() throws Exception {
        // No hold here, so the download runs straight through to status 7 before the delete.
        bridge.downVStart(request("sections", 1), "started", "{}");
        assertTrue(Host.waitFor(() -> status(1) == 7, 20000));
        File file = video(1);

        // Delete takes the same sections shape as start. Its reply lists each section with its new
        // page code, which is 0 here.
        bridge.downVDelete(request("sections", 1), "deleted", "{}");
        assertTrue(Host.waitFor(() -> reply("deleted") != null, 5000));
        JSONObject reply = reply("deleted");
        assertTrue(reply.getBoolean("success"));
        assertEquals("{\"cCode\":\"C1001\",\"sNo\":1,\"dsCode\":0}", reply.getJSONArray("sections").get(0).toString());
        // The video file, its section row and, with no section left, the course's lecture row are
        // all removed.
        assertFalse(file.exists());
        assertNull(row(1));
        assertNull(App.db().lectureList().selectByCourse("student", "C1001"));
    }

    @Test
    public void aFileMissingOnTheServerEndsAsFailed() throws Exception {
        // Section 9 names a file that the server's data directory does not hold.
        String missing = "{\"lecture\":" + LECTURE + ",\"sections\":[{\"sNo\":9,\"sName\":\"없는 강의\",\"urlHD\":\""
                + server.baseUrl() + "/files/C1001_09_hd.mp4\"}]}";
        bridge.downVStart(missing, "started", "{}");

        // failed: 5 in the queue, 4 on the page
        assertTrue(Host.waitFor(() -> status(9) == 5 && lastCode(9) == 4, 20000));
        // A failed transfer logs no download on the server.
        assertTrue(server.downloads().isEmpty());
    }

    //----------------------------------------------------------------------------------------------

    /**
     * A client of the queue service, registered as the queue screen registers, that holds the first
     * transfer at its first progress (status 4) until the queue service is stopping it.
     */
    public static final class Hold extends IDownloadQueueServiceCallback.Stub {
        /**
         * Counted down by the first onStarted call; awaitInFlight polls it.
         */
        private final CountDownLatch inFlight = new CountDownLatch(1);
        /**
         * Opened by releaseWhenStopping or tearDown; until then, onStarted keeps the calling
         * thread waiting for up to 20 s.
         */
        private final CountDownLatch letGo = new CountDownLatch(1);

        public static Hold firstTransfer() throws RemoteException {
            Hold hold = new Hold();
            // Registers directly on the binder that the running DownloadQueueService returns from
            // onBind, wrapped by asInterface.
            IDownloadQueueService.Stub.asInterface(Host.service(DownloadQueueService.class).onBind(null)).registerCallback(hold);
            return hold;
        }

        public void awaitInFlight() {
            assertTrue(Host.waitFor(() -> inFlight.getCount() == 0, 20000));
        }

        public void releaseWhenStopping() {
            // Polls every live thread's stack for a stopWorker frame, which shows that the service
            // has begun stopping the worker. Releasing earlier could let the held transfer finish
            // before the pause or stop arrives.
            assertTrue(Host.waitFor(() -> Thread.getAllStackTraces().values().stream().anyMatch(stack ->
                    Arrays.stream(stack).anyMatch(f -> f.getMethodName().equals("stopWorker"))), 20000));
            letGo.countDown();
        }

        /**
         * Blocks the thread that reports the start, so the transfer stays in flight. Only the
         * first call can block, because once letGo reaches zero, later awaits return at once.
         */
        @Override
        public void onStarted(String crsCode, int secNo) {
            inFlight.countDown();
            try {
                letGo.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller still sees the interruption.
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void onChange(String crsCode, int secNo, int fileId, int status) {
        }

        @Override
        public void onProgress(String crsCode, int secNo, int max, int progress) {
        }
    }

    /** The page's request: {"lecture", "sections":[...]} for "sections", {"lecture", "section"} with dsCode for "section". */
    private String request(String key, int... secNos) {
        // For example, request("section", 1, 3) gives
        // {"lecture":…,"section":{"sNo":1,…,"dsCode":3}}, while request("sections", 1, 2) gives an
        // array of two sections, each with dsCode 0.
        StringBuilder b = new StringBuilder("{\"lecture\":" + LECTURE + ",\"" + key + "\":");
        if (key.equals("sections")) {
            b.append('[');
            for (int i = 0; i < secNos.length; i++) b.append(i > 0 ? "," : "").append(section(secNos[i], 0));
            return b.append("]}").toString();
        }
        // The section form reads secNos[0] as the section number and secNos[1] as its dsCode, so
        // it needs two values.
        return b.append(section(secNos[0], secNos[1])).append('}').toString();
    }

    private String section(int secNo, int dsCode) {
        // The URL follows the server's file names for one-digit sections, so 2 gives
        // /files/C1001_02_hd.mp4.
        return "{\"sNo\":" + secNo + ",\"sName\":\"" + secNo + "강\",\"urlHD\":\"" + server.baseUrl()
                + "/files/C1001_0" + secNo + "_hd.mp4\",\"vidLen\":300,\"dsCode\":" + dsCode + "}";
    }

    /** JS status codes the page was sent for the section, with repeats dropped when distinct. */
    private static List<Integer> dsCodes(int secNo, boolean distinct) {
        List<Integer> codes = new ArrayList<>();
        try {
            for (JSONObject o : PageCalls.calls("window.mlx.onDownVChange")) {
                if (o.getInt("sNo") != secNo) continue;
                // With distinct set, only consecutive repeats are dropped: [1, 1, 3, 3, 5] becomes
                // [1, 3, 5], but [1, 3, 1] stays as it is.
                if (!distinct || codes.isEmpty() || codes.get(codes.size() - 1) != o.getInt("dsCode")) codes.add(o.getInt("dsCode"));
            }
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return codes;
    }

    /** The last JS status code the page was sent for the section, or -1. */
    private static int lastCode(int secNo) {
        List<Integer> codes = dsCodes(secNo, false);
        return codes.isEmpty() ? -1 : codes.get(codes.size() - 1);
    }

    private static SectionListItem row(int secNo) {
        // Looks up the row of user student in course C1001 and returns null once the row is
        // deleted.
        return App.db().sectionList().selectByCourseSection("student", "C1001", secNo);
    }

    private static int status(int secNo) {
        SectionListItem row = row(secNo);
        // Returns -1 when the row is absent, so status checks fail instead of throwing.
        return row == null ? -1 : row.downloadStatus;
    }

    /** The downloaded file of the section, as the library recorded it. */
    private static File video(int secNo) {
        // Reads the path that ContentsDatabase2 stored for the row's fileId, so the row must
        // exist.
        return new File(ContentsDatabase2.getInstance(Host.app()).getFileInfoDetail(row(secNo).fileId).filePath);
    }

    private static File videoPath(int secNo, String name) {
        ContentFileManager files = ContentFileManager.getInstance(Host.app());
        // Asks ContentFileManager for the path it builds for the section under the course's
        // subdirectory, so the partial file can be found while the transfer is still held.
        return files.makeFile(files.makeSubDirectory("45", "C1001"), String.valueOf(secNo), name, false);
    }

    private static byte[] serverFile(String name) throws IOException {
        return Files.readAllBytes(new File("stubs/server/data/files", name).toPath());
    }
}

/*
 * Drives a section's document downloads through the MLX bridge registered on the browser's
 * WebView, with a StubServer serving the files and Host standing in for the system. setUp points
 * both the server URL and the pages URL at the stub, opens the MLX browser, takes the bridge from
 * the WebView's JavaScript interfaces and turns on its download delegate. Each test first lets one
 * request ask for a document folder, then starts the section. Progress is followed through the
 * window.mlx.onDownFChange calls the page receives, grouped by dsCode, and the saved bytes are
 * compared with the stub's own files.
 */
package com.galleza.mlearningx.mlx.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.galleza.mlearningx.PageCalls.reply;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.webkit.WebView;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.PageCalls;
import com.galleza.mlearningx.R;
import com.galleza.mlearningx.data.DocReqData;
import com.galleza.mlearningx.mlx.browser.AndroidBridge;
import com.galleza.mlearningx.services.DownloadQueueStatus;
import com.galleza.mlearningx.start.Host;
import com.galleza.mlearningx.storage.pref.P;
import com.galleza.mlearningx.ui.MLXBrowser;
import com.galleza.mlearningx.utils.PathUtils;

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
import java.util.HashSet;
import java.util.Set;

import stubserver.StubServer;

/**
 * Job 9: a section's documents through the page's bridge calls: downloaded with DownloadManager
 * (which the host does) into the document folder the user granted, opened in a viewer, deleted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Binding.class, Host.Web.class})
public class SectionFileDownloaderTest {
    private StubServer server;
    private Activity browser;
    private AndroidBridge bridge;
    // Where the documents are expected to land: the public Documents folder, under the cName sent
    // in every request here.
    private File courseFolder;

    @Before
    public void setUp() throws IOException {
        server = StubServer.start(0, new File("stubs/server/data"));
        P.settings().putServerURL(server.baseUrl());
        P.settings().putPagesURL(server.baseUrl());

        courseFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "기초 영문법");
        browser = Host.launch(MLXBrowser.getMLXMyCrsIntent(Host.app(), true));
        // The bridge is the object registered as the page's MLX JavaScript interface, so calling
        // it directly acts like a call from the page.
        bridge = (AndroidBridge) shadowOf((WebView) browser.findViewById(R.id.webView)).getJavascriptInterface("MLX");
        // The delegate is turned on before any downFStart call.
        bridge.setDownloadDelegate("{\"enable\":true}", "", "{}");
        Host.settle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void documentsComeFromTheServerOpenInAViewerAndGo() throws Exception {
        // Two files in section 2; each saved name is paired with the server file it is fetched
        // from.
        String section = section(2, "문장의 기본 구조", "2강_교안.pdf", "C1001_02.pdf", "2강_연습문제.zip", "C1001_02.zip");
        File pdf = new File(courseFolder, "문장의 기본 구조/2강_교안.pdf");
        File zip = new File(courseFolder, "문장의 기본 구조/2강_연습문제.zip");

        // This must come first, because the first downFStart only asks for a folder and replies
        // with a failure.
        grantDocuments(section);
        bridge.downFStart(section, "queued", "{}");
        // Waits up to 20 s for both files to be on disk and for two notices with dsCode 5, the
        // value DeviceListsTest reads as complete.
        assertTrue(Host.waitFor(() -> pdf.exists() && zip.exists() && changed(5).size() == 2, 20000));
        // The queued callback lists each file's fUrl with its own success flag. Both sides go
        // through JSONObject.toString so they compare in the same form.
        assertEquals(new JSONObject("{\"success\":true,\"section\":{\"sNo\":2,\"files\":[{\"fUrl\":\"" + url("C1001_02.pdf")
                + "\",\"success\":true},{\"fUrl\":\"" + url("C1001_02.zip") + "\",\"success\":true}]}}").toString(), reply("queued").toString());
        assertArrayEquals(serverFile("C1001_02.pdf"), Files.readAllBytes(pdf.toPath()));
        assertArrayEquals(serverFile("C1001_02.zip"), Files.readAllBytes(zip.toPath()));
        // The app's own documents folder for C1001 section 2 must stay empty, because the files
        // end up only in the granted folder.
        assertEquals(0, PathUtils.getLecturesDocumentsDir("C1001", 2).list().length);

        // Opens the pdf by name and URL; the viewer intent the app sends is the last one Host
        // recorded.
        bridge.openSectionFile("{\"cCode\":\"C1001\",\"cName\":\"기초 영문법\",\"sNo\":2,\"sName\":\"문장의 기본 구조\","
                + "\"fName\":\"2강_교안.pdf\",\"fUrl\":\"" + url("C1001_02.pdf") + "\"}", "opened", "{}");
        assertTrue(Host.waitFor(() -> reply("opened") != null, 5000));
        assertTrue(reply("opened").getJSONObject("section").getJSONArray("files").getJSONObject(0).getBoolean("success"));
        Intent view = Host.outside.get(Host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The document id points into primary storage's Documents tree, under the folders built
        // from cName and sName.
        assertEquals("primary:Documents/기초 영문법/문장의 기본 구조/2강_교안.pdf", DocumentsContract.getDocumentId(view.getData()));

        bridge.downFDelete(section, "deleted", "{}");
        // Deleting reports dsCode 0 for both files, and the deleted reply must equal the queued
        // reply exactly.
        assertTrue(Host.waitFor(() -> reply("deleted") != null && changed(0).size() == 2, 5000));
        assertEquals(reply("queued").toString(), reply("deleted").toString());
        // the emptied section and course folders go too
        assertFalse(courseFolder.exists());
        // The course's rows in the document queue are removed along with the files.
        assertTrue(App.documentQueue().select("C1001").isEmpty());
    }

    @Test
    public void aDocumentMissingOnTheServerFailsAndDoesNotHoldUpTheNext() throws Exception {
        // The missing file is listed first, so the second file shows the queue goes on past a
        // failure.
        String section = section(1, "오리엔테이션", "없는 교안.pdf", "C1001_09.pdf", "1강_교안.pdf", "C1001_01.pdf");
        grantDocuments(section);
        bridge.downFStart(section, "queued", "{}");

        File pdf = new File(courseFolder, "오리엔테이션/1강_교안.pdf");
        assertTrue(Host.waitFor(pdf::exists, 20000));
        assertArrayEquals(serverFile("C1001_01.pdf"), Files.readAllBytes(pdf.toPath()));
        assertFalse(new File(courseFolder, "오리엔테이션/없는 교안.pdf").exists());
        assertEquals(0, PathUtils.getLecturesDocumentsDir("C1001", 1).list().length);
        // the missing one reads as failed, on the page and in the queue
        assertTrue(Host.waitFor(() -> changed(4).equals(Set.of(url("C1001_09.pdf"))), 5000));
        assertEquals(Set.of(url("C1001_01.pdf")), changed(5));
        for (DocReqData doc : App.documentQueue().select("C1001")) {
            // Each queue row's status matches its notice on the page: failed for the missing URL,
            // complete for the other.
            assertEquals(doc.downloadUrl.equals(url("C1001_09.pdf")) ? DownloadQueueStatus.FAILED : DownloadQueueStatus.COMPLETE, doc.downloadStatus);
        }
    }

    //----------------------------------------------------------------------------------------------

    /** The first request asks for a folder to keep documents in; the user picks Documents in the system's picker (Host). */
    private void grantDocuments(String request) {
        // The reply comes back under asked as a bare failure. The wait also needs the picker's
        // grant, which sets the document root in preferences.
        bridge.downFStart(request, "asked", "{}");
        assertTrue(Host.waitFor(() -> reply("asked") != null && P.docDownloads().getDocRoot() != null, 5000));
        assertEquals("{\"success\":false}", reply("asked").toString());
    }

    /** downFStart's and downFDelete's request: the section with (name, server file) pairs. */
    private String section(int secNo, String secName, String... nameAndFile) {
        // Builds the JSON by string concatenation, so names must not contain quotes or
        // backslashes. Arguments come in pairs and their count must be even: even indexes are
        // saved names, and odd indexes are server file names turned into stub URLs. For example,
        // the pair "a.pdf", "X.pdf" becomes {"fName":"a.pdf","fUrl":"<base>/files/X.pdf"}.
        StringBuilder b = new StringBuilder("{\"cCode\":\"C1001\",\"cName\":\"기초 영문법\",\"sNo\":" + secNo
                + ",\"sName\":\"" + secName + "\",\"files\":[");
        for (int i = 0; i < nameAndFile.length; i += 2) {
            b.append(i > 0 ? "," : "").append("{\"fName\":\"").append(nameAndFile[i]).append("\",\"fUrl\":\"")
                    .append(url(nameAndFile[i + 1])).append("\"}");
        }
        return b.append("]}").toString();
    }

    private String url(String file) {
        // Served files live under the stub's /files/ path.
        return server.baseUrl() + "/files/" + file;
    }

    /** The URLs of the files the page was told of with this dsCode. */
    private static Set<String> changed(int dsCode) {
        Set<String> changes = new HashSet<>();
        try {
            // Reads every onDownFChange the app has sent so far, so one set can include notices
            // from earlier steps of the same test.
            for (JSONObject o : PageCalls.calls("window.mlx.onDownFChange")) {
                if (o.getInt("dsCode") == dsCode) changes.add(o.getString("fUrl"));
            }
        } catch (JSONException e) {
            // A notice without dsCode or fUrl fails the test as an assertion instead of throwing a
            // checked exception.
            throw new AssertionError(e);
        }
        return changes;
    }

    private static byte[] serverFile(String name) throws IOException {
        // Reads the expected bytes straight from the files folder of the same data directory the
        // stub server was started on.
        return Files.readAllBytes(new File("stubs/server/data/files", name).toPath());
    }
}

/*
 * Tests the bridge's deviceLectureList and deviceSectionList calls through PlayerTest's Page,
 * which starts a stub server and the MLX browser and returns each call's callback argument as
 * JSON. One test downloads a section and expects it reported as complete, with its download time
 * and the queue counters. The other stores played dates and a video position in preferences and
 * expects them in both lists. It then checks that a request without a user is refused.
 */
package com.galleza.mlearningx.mlx.lectures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galleza.mlearningx.mlx.player.PlayerTest.Page;
import com.galleza.mlearningx.start.Host;
import com.galleza.mlearningx.storage.pref.P;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Binding.class)
public class DeviceListsTest {
    /**
     * A new Page is built for each test, and tearDown stops its stub server.
     */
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
    public void downloadedLecturesAndSectionsReachThePage() throws Exception {
        page.download(Page.lecture("student", "C1001", "O1001", 30), 1);

        JSONObject lectures = page.call(page.bridge::deviceLectureList,
                "{\"user\":\"student\",\"lectures\":[{\"lType\":0,\"cCode\":\"C1001\",\"ocCode\":\"O1001\"}]}");
        // The whole reply is compared as a string, so both key order and the added dsCode of 5 are
        // part of the expectation.
        assertEquals("{\"success\":true,\"lectures\":[{\"lType\":0,\"cCode\":\"C1001\",\"ocCode\":\"O1001\",\"dsCode\":5}]}", lectures.toString());

        JSONObject sections = page.call(page.bridge::deviceSectionList, "{\"user\":\"student\",\"cCode\":\"C1001\",\"sCount\":3}");
        JSONObject section = sections.getJSONArray("sections").getJSONObject(0);
        assertEquals(1, sections.getJSONArray("sections").length());
        assertEquals(5, section.getInt("dsCode")); // complete
        // dlTime must equal the download date held in the section preferences, so the page sees
        // the same value the app stored.
        assertEquals(P.sectionList("student", "C1001").getVideoDownloadDate(1), section.getLong("dlTime"));
        assertTrue(section.getLong("dlTime") > 0);
        assertEquals(0, sections.getInt("qSize")); // the run is over: nothing queued
        assertEquals(1, sections.getInt("qNow"));
    }

    @Test
    public void playedSectionsJoinTheListsAndRequestsWithoutUserAreRefused() throws Exception {
        // what StudyTimeReceiver keeps when section 2 of C2001 was streamed to 42 s
        P.lectureList("student").setVideoPlayedDate("C2001", "O2001", 1000L);
        P.sectionList("student", "C2001").setVideoPlayedDate(2, 1000L);
        P.sectionList("student", "C2001").setVideoPosition(2, 42L);

        JSONObject lectures = page.call(page.bridge::deviceLectureList, "{\"user\":\"student\",\"lectures\":["
                + "{\"lType\":1,\"cCode\":\"C2001\",\"ocCode\":\"O2001\"},{\"lType\":0,\"cCode\":\"C1001\",\"ocCode\":\"O1001\"}]}");
        // Only C2001 comes back. The lecture with nothing stored on the device is left out, and
        // the played one carries lsTime but no dsCode.
        assertEquals("[{\"lType\":1,\"cCode\":\"C2001\",\"ocCode\":\"O2001\",\"lsTime\":1000}]", lectures.getJSONArray("lectures").toString());
        JSONObject sections = page.call(page.bridge::deviceSectionList, "{\"user\":\"student\",\"cCode\":\"C2001\",\"sCount\":2}");
        // Only section 2 is listed, with lpTime and vidPos taken from the section preferences;
        // section 1 has nothing stored.
        assertEquals("[{\"cCode\":\"C2001\",\"sNo\":2,\"lpTime\":1000,\"vidPos\":42}]", sections.getJSONArray("sections").toString());

        // Both calls give this same refusal when the user field is missing, whatever else the
        // request holds.
        String refused = "{\"success\":false,\"error\":\"user info required\"}";
        assertEquals(refused, page.call(page.bridge::deviceLectureList, "{\"lectures\":[]}").toString());
        assertEquals(refused, page.call(page.bridge::deviceSectionList, "{\"cCode\":\"C2001\",\"sCount\":2}").toString());
    }
}

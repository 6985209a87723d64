package com.galleza.mlearningx.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.galleza.mlearningx.data.parsers.BadgesXmlParser;
import com.galleza.mlearningx.data.parsers.EventsXmlParser;
import com.galleza.mlearningx.data.parsers.SectionListXmlParser;
import com.galleza.mlearningx.storage.pref.P;
import com.galleza.mlearningx.tasks.NetworkTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {
    private static final File DATA = new File("stubs/server/data");

    @Test
    public void sectionListIsReadAndACachedCopyMustBeWholeAndOfItsCourse() throws Exception {
        String xml = new String(Files.readAllBytes(new File(DATA, "sections/C1001.xml").toPath()), "UTF-8");
        SectionListItems items = new SectionListItems();
        assertTrue(parse(xml, "C1001", true, items));
        assertEquals(3, items.size());
        SectionListItem second = items.get(1);
        assertEquals(2, second.SecNo);
        assertEquals("문장의 기본 구조", second.SecName);
        assertEquals(600, second.SecLength);
        assertEquals("{BASE}/files/C1001_02_hd.mp4", second.SecUrlHD);
        assertEquals("student", second.userId);
        assertEquals("C1001", second.CrsCode);

        // a cached file of another course, or with a section missing, is not used; broken XML neither
        SectionListItems none = new SectionListItems();
        assertFalse(parse(xml, "C2001", true, none));
        String lastCut = xml.substring(0, xml.lastIndexOf("<Section>")) + "</SectionList>";
        assertFalse(parse(lastCut, "C1001", true, none));
        assertFalse(parse(xml.substring(0, xml.length() / 2), "C1001", false, none));
        assertEquals(0, none.size());
        // fresh from the server the count is not checked
        assertTrue(parse(lastCut, "C1001", false, none));
        assertEquals(2, none.size());
    }

    @Test
    public void eventsComeInTheirGroupsWithTheFileDateAndBadgesShow() throws Exception {
        File events = new File(DATA, "events.xml");
        ArrayList<Event> items = new ArrayList<>();
        EventsXmlParser parser = new EventsXmlParser(new NetworkTask(), items);
        assertTrue(parser.parse(new StringReader(new String(Files.readAllBytes(events.toPath()), "UTF-8"))));
        assertEquals(202401150900L, parser.getUpdatedOn());
        assertEquals(2, parser.groups.size());
        assertEquals("신규 강좌", parser.groups.get(1).first);
        assertEquals("{BASE}/files/event3.html", parser.groups.get(1).second.get(0).pageUrl);
        assertEquals("{BASE}/files/event2.png", parser.groups.get(0).second.get(1).bannerUrl);
        assertEquals(3, items.size());
        assertThrows(Exception.class, () -> new EventsXmlParser(new NetworkTask(), items).parse(new StringReader("<Events><Group>")));

        assertTrue(new BadgesXmlParser(new NetworkTask()).parse(events));
        assertTrue(P.notifications().showBadge("event"));
        assertTrue(P.notifications().showBadge("guide"));
        assertFalse(P.notifications().showBadge("news"));
    }

    private static boolean parse(String xml, String crsCode, boolean cached, SectionListItems into) throws Exception {
        LectureListItem lecture = new LectureListItem();
        lecture.userId = "student";
        lecture.CrsCode = crsCode;
        return new SectionListXmlParser(new NetworkTask(), lecture, into).parse(new StringReader(xml), cached);
    }
}

/*
 * Robolectric test that parses a section list from the stub server data and checks the fields of
 * one section. It then feeds the same parser a truncated copy, a copy of another course and a
 * broken copy, to show which are refused when read from cache and which when fresh.
 */
package com.galleza.mlearningx.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galleza.mlearningx.data.parsers.SectionListXmlParser;
import com.galleza.mlearningx.tasks.NetworkTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {
    /**
     * A relative path, resolved against the test's working directory.
     */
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
        // Drops the last section and closes the root again, leaving well-formed XML with two of
        // the three sections.
        String lastCut = xml.substring(0, xml.lastIndexOf("<Section>")) + "</SectionList>";
        assertFalse(parse(lastCut, "C1001", true, none));
        assertFalse(parse(xml.substring(0, xml.length() / 2), "C1001", false, none));
        // None of the refused parses added anything to the list.
        assertEquals(0, none.size());
        // fresh from the server the count is not checked
        assertTrue(parse(lastCut, "C1001", false, none));
        assertEquals(2, none.size());
    }

    private static boolean parse(String xml, String crsCode, boolean cached, SectionListItems into) throws Exception {
        // The lecture supplies the userId and CrsCode copied into each item, as the assertions on
        // the second section show.
        LectureListItem lecture = new LectureListItem();
        lecture.userId = "student";
        lecture.CrsCode = crsCode;
        return new SectionListXmlParser(new NetworkTask(), lecture, into).parse(new StringReader(xml), cached);
    }
}

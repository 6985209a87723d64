package com.galleza.mlearningx.data.parsers;

import com.galleza.mlearningx.data.LectureListItem;
import com.galleza.mlearningx.data.SectionListItem;
import com.galleza.mlearningx.data.SectionListItems;
import com.galleza.mlearningx.tasks.BaseTask;
import com.galleza.mlearningx.utils.IOUtils;
import com.galleza.mlearningx.utils.NumberUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import timber.log.Timber;

/**
 * Parses the section list of one course (SectionListV2.asp, getLastStudiedCrsUrlV2.asp). The root
 * SectionList holds CrsCode, SecCount and one Section element per section, with SecNo, SecName,
 * SecLength, SecStudyTime, SecUrlSD, SecUrlHD, PrerollUrl and PrerollTime. Other elements (the
 * course header, the sections' File entries) are not read here. Each section takes its user,
 * lecture type and course code from the lecture.
 */
public class SectionListXmlParser {

    private final BaseTask<?> task;
    private final LectureListItem lecture;
    private final SectionListItems items;

    public SectionListXmlParser(BaseTask<?> task, LectureListItem lecture, SectionListItems items) {
        this.task = task;
        this.lecture = lecture;
        this.items = items;
    }

    /**
     * With cached, the file must belong to the lecture's course and hold SecCount sections;
     * otherwise it is not used and false is returned. A file that is not XML gives false too.
     */
    public boolean parse(Reader reader, boolean cached) throws IOException {
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(reader));
        } catch (SAXException | ParserConfigurationException e) {
            Timber.e(e);
            return false;
        } finally {
            IOUtils.safeClose(reader);
        }

        Element root = doc.getDocumentElement();
        NodeList sections = root.getElementsByTagName("Section");
        if (cached && (!lecture.CrsCode.equals(text(root, "CrsCode"))
                || NumberUtils.getIntOrZero(text(root, "SecCount")) != sections.getLength())) {
            Timber.w("section list of %s failed the integrity check", lecture.CrsCode);
            return false;
        }

        for (int i = 0; i < sections.getLength(); i++) {
            if (task.isCancelled()) return false;

            Element e = (Element) sections.item(i);
            SectionListItem item = new SectionListItem();
            item.lectureListItem = lecture;
            item.userId = lecture.userId;
            item.LectureType = lecture.LectureType;
            item.CrsCode = lecture.CrsCode;
            item.SecNo = NumberUtils.getIntOrZero(text(e, "SecNo"));
            item.SecName = text(e, "SecName");
            item.SecLength = NumberUtils.getLongOrZero(text(e, "SecLength"));
            item.SecStudyTime = NumberUtils.getIntOrZero(text(e, "SecStudyTime"));
            item.SecUrlSD = text(e, "SecUrlSD");
            item.SecUrlHD = text(e, "SecUrlHD");
            item.prerollUrl = text(e, "PrerollUrl");
            item.prerollTime = text(e, "PrerollTime");
            items.addSectionListItem(item);
        }
        return true;
    }

    /**
     * Trimmed text of the first child element named tag, or "" when there is none.
     */
    private static String text(Element parent, String tag) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && tag.equals(n.getNodeName())) {
                return n.getTextContent().trim();
            }
        }
        return "";
    }
}

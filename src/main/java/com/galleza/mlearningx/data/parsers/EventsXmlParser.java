package com.galleza.mlearningx.data.parsers;

import androidx.core.util.Pair;

import com.galleza.mlearningx.data.Event;
import com.galleza.mlearningx.tasks.BaseTask;
import com.galleza.mlearningx.utils.IOUtils;
import com.galleza.mlearningx.utils.NumberUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.Reader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Parses the events file (events.asp). The root Events holds UpdatedOn (a yyyyMMddHHmm number),
 * then Group elements, each with a Name and Event elements of PageUrl and BannerUrl. Badge
 * elements in the same file are read by BadgesXmlParser.
 */
public class EventsXmlParser {

    private final BaseTask<?> task;
    private final ArrayList<Event> items;

    /** Group name with its events, in file order. */
    public final ArrayList<Pair<String, ArrayList<Event>>> groups = new ArrayList<>();

    private long updatedOn;

    /**
     * items receives every event of every group, in file order.
     */
    public EventsXmlParser(BaseTask<?> task, ArrayList<Event> items) {
        this.task = task;
        this.items = items;
    }

    public boolean parse(Reader reader) throws Exception {
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(reader));
        } finally {
            IOUtils.safeClose(reader);
        }

        Element root = doc.getDocumentElement();
        updatedOn = NumberUtils.getLongOrZero(text(root, "UpdatedOn"));
        for (Node g = root.getFirstChild(); g != null; g = g.getNextSibling()) {
            if (task.isCancelled()) return false;
            if (!(g instanceof Element) || !"Group".equals(g.getNodeName())) continue;

            String groupName = text((Element) g, "Name");
            ArrayList<Event> events = new ArrayList<>();
            for (Node e = g.getFirstChild(); e != null; e = e.getNextSibling()) {
                if (!(e instanceof Element) || !"Event".equals(e.getNodeName())) continue;

                events.add(new Event(groupName, text((Element) e, "PageUrl"), text((Element) e, "BannerUrl")));
            }
            items.addAll(events);
            groups.add(new Pair<>(groupName, events));
        }
        return true;
    }

    public long getUpdatedOn() {
        return updatedOn;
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

package com.galleza.mlearningx.data.parsers;

import com.galleza.mlearningx.storage.pref.P;
import com.galleza.mlearningx.tasks.BaseTask;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import timber.log.Timber;

/**
 * Reads the Badge elements of the events file (events.asp), each with Key (a Notifications.BADGE_*
 * key), Date and Count, and stores them with Notifications.setBadge.
 */
public class BadgesXmlParser {

    private final BaseTask<?> task;

    public BadgesXmlParser(BaseTask<?> task) {
        this.task = task;
    }

    /**
     * False when the file can't be parsed or the task is cancelled.
     */
    public boolean parse(File file) {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
            NodeList badges = root.getElementsByTagName("Badge");
            for (int i = 0; i < badges.getLength(); i++) {
                if (task.isCancelled()) return false;

                Element badge = (Element) badges.item(i);
                P.notifications().setBadge(text(badge, "Key"), text(badge, "Date"), text(badge, "Count"));
            }
            return true;
        } catch (Exception e) {
            Timber.e(e);
            return false;
        }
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

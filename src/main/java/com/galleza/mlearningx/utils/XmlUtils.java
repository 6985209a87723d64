/*
 * Parses an XML byte array or string into a DOM document, finds the first element with a given tag
 * name below the root, and returns the trimmed value of its first child node. Parse failures are
 * logged and returned as a string that starts with XML_PARSE_ERROR instead of being thrown. A tag
 * that is not found yields an empty string. The String overload only encodes its input as UTF-8
 * and delegates to the byte overload.
 */
package com.galleza.mlearningx.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import timber.log.Timber;

public final class XmlUtils {
    /**
     * Callers can tell an error result from a real value by checking for this prefix.
     */
    public static final String XML_PARSE_ERROR = "XML_PARSE_ERROR: ";

    public static String OneItemXMLParser(byte[] bytes, String startTag) {
        InputStream is = null;
        String resultValue = "";
        Element e = null;

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            is = new ByteArrayInputStream(bytes);

            Document doc = builder.parse(is);
            // getElementsByTagName on the root element searches only its descendants, so passing
            // the root's own tag name finds nothing and returns an empty string.
            e = (Element)doc.getDocumentElement().getElementsByTagName(startTag).item(0);
            if (null == e) {
                return "";
            }
            Node data =  e.getFirstChild();
            // The second-child read applies only when the first child is text or CDATA. For any
            // other first child, these tags fall through to the plain first-child read below.
            if ((data instanceof CharacterData) && (startTag.contains("keyData") || startTag.contains("DeviceId") || startTag.contains("DeviceExtId"))) {
                // these tags carry their value in the second child node
                NodeList nlChilds = e.getChildNodes() ;
                resultValue = nlChilds.item(1).getNodeValue();
            } else if (null != data) resultValue = data.getNodeValue();
        } catch (Exception ex) {
            Timber.e(ex);
            resultValue = XML_PARSE_ERROR + ex.getMessage();
        } finally{
            IOUtils.safeClose(is);
        }

        // An element node has no value, so a tag whose value node is an element gives "".
        return (resultValue != null) ? resultValue.trim() : "";
    }

    public static String OneItemXMLParser(String xmlString, String startTag) {
        try {
            // Any failure here, including in the byte overload's own error handling, is reported
            // with the same prefix as a parse error.
            byte[] bytes = xmlString.getBytes("UTF-8");
            return OneItemXMLParser(bytes, startTag);
        } catch (Exception ex) {
            Timber.e(ex);
            return XML_PARSE_ERROR +  ex.getLocalizedMessage();
        }
    }
}

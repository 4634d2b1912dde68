package com.cyvoria.eReader.util.xmlparser;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parses an XML string into a DOM and reads the text of child elements of the root-named
 * elements.
 */
public class DomXmlParser {
    private NodeList roots;

    public DomXmlParser(String xml, String rootName) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        roots = doc.getElementsByTagName(rootName);
    }

    /**
     * @return the text of the first tagName element inside the index-th root element, or null
     *         when there is none
     */
    public String getTextValue(int index, String tagName) {
        if (index < 0 || index >= roots.getLength()) return null;
        NodeList nodes = ((Element) roots.item(index)).getElementsByTagName(tagName);
        if (nodes.getLength() == 0) return null;
        return nodes.item(0).getTextContent();
    }
}

/*
 * Captures one start tag from a pull parser: its name, its attributes and, if asked, its text
 * content.
 */
package com.cyvoria.eReader.parser.data;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Xml tag information
 *
 */
public class XmlTagData {
    public String name;
    public String text;
    public Map<String, String> attrs = new HashMap<String, String>();

    /**
     * With a null parser every field keeps its default: name and text null, attrs empty. Reading
     * text moves the parser to the matching END_TAG; a parse or read failure leaves text as an
     * empty string.
     */
    public XmlTagData(XmlPullParser parser, boolean parseText) {
        if (parser == null) {
            return;
        }
        name = parser.getName();
        int count = parser.getAttributeCount();
        for (int i = 0; i < count; ++i) {
            attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        if (parseText) {
            try {
                text = parser.nextText();
            } catch (XmlPullParserException e) {
                text = "";
            } catch (IOException e) {
                text = "";
            }
        } else {
            text = "";
        }
    }

    /**
     * Joins attributes as "key => value" pairs separated by ", ", e.g. {a=1, b=2} gives "a => 1, b
     * => 2" in HashMap order; no attributes give an empty string.
     */
    public String printAttrs() {
        String logStr = "";
        if (attrs != null && attrs .size() > 0) {
            for (Map.Entry<String, String> entry : attrs.entrySet()) {
                if (!"".equals(logStr)) {
                    logStr += ", ";
                }
                logStr += entry.getKey() + " => " + entry.getValue();
            }
        }
        return logStr;
    }
}

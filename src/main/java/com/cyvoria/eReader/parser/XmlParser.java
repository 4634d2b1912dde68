/*
 * Streams an XML file through a pull parser and hands selected start tags to a callback. The
 * caller's map picks which tag names are reported and, for each name, whether the tag's text is
 * read too. The listener can stop the scan early by returning true. A missing file or any parse or
 * read error ends the scan quietly, with errors only printed.
 */
package com.cyvoria.eReader.parser;

import com.cyvoria.eReader.parser.data.XmlTagData;
import com.cyvoria.eReader.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * XML parser
 */
public class XmlParser {

    public static void parseFile(String filePath, Map<String, Boolean> eventMap, XmlParserListener listener) {
        File file = new File(filePath);
        // A missing path returns without the listener ever being called.
        if (!file.exists()) return;

        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filePath);
            XmlPullParserFactory parserFactory;
            parserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = parserFactory.newPullParser();
            parser.setInput(inputStream, "utf-8");

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // With a null listener the whole document is still read, but nothing is reported.
                if (eventType == XmlPullParser.START_TAG && listener != null) {
                    String tagName = parser.getName();
                    if (eventMap.containsKey(tagName)) {
                        // When the map value is true, XmlTagData reads the text and leaves the
                        // parser on the tag's END_TAG, so the next() call below moves past that
                        // element.
                        XmlTagData tagData = new XmlTagData(parser, eventMap.get(tagName));
                        if (listener.onGetStartTag(tagData)) {
                            break;
                        }
                    }
                }
                eventType = parser.next();
            }
            inputStream.close();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on the error paths too, where the explicit close above was skipped.
            FileUtil.safeClose(inputStream);
        }
    }

    public interface XmlParserListener {
        public boolean onGetStartTag(XmlTagData tagData);
    }
}

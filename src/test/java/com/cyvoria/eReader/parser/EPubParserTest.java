package com.cyvoria.eReader.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvoria.eReader.util.ZipUtil;
import com.cyvoria.eReader.viewer.epub.ChapterItem;
import com.cyvoria.eReader.viewer.epub.EPubBaseStructure;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Makes small EPUB files, unpacks them as the import does (ZipUtil) and reads them with
 * EPubParser.
 */
@RunWith(RobolectricTestRunner.class)
public class EPubParserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String CONTAINER = "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
            + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>";

    private static String page(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>t</title></head><body>"
                + body + "<p>Some text long enough to be obfuscated by the content protecter of the app.</p></body></html>";
    }

    /** EPUB 2: NCX table of contents, spine order unlike the manifest, right-to-left pages. */
    private String epub2() throws Exception {
        return unpack("two.epub",
                "META-INF/container.xml", CONTAINER,
                "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
                        + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Test Book</dc:title>"
                        + "<dc:creator>First Author</dc:creator><dc:creator>Second</dc:creator><meta name=\"cover\" content=\"cover-img\"/></metadata>"
                        + "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                        + "<item id=\"c1\" href=\"text/ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                        + "<item id=\"c2\" href=\"text/ch2.xhtml\" media-type=\"application/xhtml+xml\"/>"
                        + "<item id=\"c3\" href=\"text/ch3.xhtml\" media-type=\"application/xhtml+xml\"/>"
                        + "<item id=\"cover-img\" href=\"images/cover.png\" media-type=\"image/png\"/></manifest>"
                        + "<spine toc=\"ncx\" page-progression-direction=\"rtl\"><itemref idref=\"c1\"/><itemref idref=\"c3\"/><itemref idref=\"c2\"/></spine></package>",
                "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">"
                        + "<docTitle><text>Test Book</text></docTitle><navMap>"
                        + "<navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>Chapter One</text></navLabel><content src=\"text/ch1.xhtml\"/></navPoint>"
                        + "<navPoint id=\"n2\" playOrder=\"2\"><navLabel><text>Chapter Two</text></navLabel><content src=\"text/ch2.xhtml#part\"/>"
                        + "<navPoint id=\"n3\" playOrder=\"3\"><navLabel><text>Section</text></navLabel><content src=\"text/ch2.xhtml#s1\"/></navPoint>"
                        + "</navPoint></navMap></ncx>",
                "OEBPS/text/ch1.xhtml", page("<h1>One</h1>"),
                "OEBPS/text/ch2.xhtml", page("<h1>Two</h1>"),
                "OEBPS/text/ch3.xhtml", page("<h1>Three</h1>"));
    }

    private String unpack(String name, String... entries) throws Exception {
        File epub = tmp.newFile(name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(epub))) {
            zip.putNextEntry(new ZipEntry("mimetype"));
            zip.write("application/epub+zip".getBytes(StandardCharsets.US_ASCII));
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        File dir = tmp.newFolder(name + ".dir");
        ZipUtil.unzipFile(epub.getPath(), dir.getPath());
        return dir.getPath();
    }

    private static List<String> labels(List<ChapterItem> items) {
        List<String> result = new ArrayList<>();
        for (ChapterItem item : items) {
            result.add(item.getId() + " " + item.getNavLabel() + " " + item.getContentSrc() + "#" + item.filePathTag);
        }
        return result;
    }

    @Test
    public void readsEpub2TitleSpineOrderAndNcxToc() throws Exception {
        String dir = epub2();
        EPubParser parser = new EPubParser(dir);
        assertTrue(parser.parse());

        EPubBaseStructure.EpubInfo info = parser.getEPubInfo();
        assertEquals("Test Book", info.title);
        assertEquals("First Author", info.creator);
        assertEquals("images/cover.png", info.cover);
        assertEquals("2.0", info.version);
        assertEquals("rtl", parser.getDirection());
        assertEquals(dir + "/OEBPS/", parser.getContentPath());
        assertEquals("OEBPS", parser.getMediaPath());

        assertEquals(3, parser.getPageList().size());
        assertEquals("text/ch1.xhtml", parser.getPageList().get("1"));
        assertEquals("text/ch3.xhtml", parser.getPageList().get("2"));
        assertEquals("text/ch2.xhtml", parser.getPageList().get("3"));

        List<String> expected = new ArrayList<>();
        expected.add("1 Chapter One text/ch1.xhtml#");
        expected.add("2 Chapter Two text/ch2.xhtml#part");
        expected.add("3 Section text/ch2.xhtml#s1");
        assertEquals(expected, labels(parser.getChapterItems()));
    }

    @Test
    public void readsEpub3NavTocRelativeToNavFileAndPageImages() throws Exception {
        String dir = unpack("three.epub",
                "META-INF/container.xml", CONTAINER,
                "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\">"
                        + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Picture Book</dc:title>"
                        + "<meta property=\"rendition:layout\">pre-paginated</meta><meta property=\"rendition:orientation\">landscape</meta></metadata>"
                        + "<manifest><item id=\"nav\" href=\"text/nav.xhtml\" properties=\"nav\" media-type=\"application/xhtml+xml\"/>"
                        + "<item id=\"p1\" href=\"text/p1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                        + "<item id=\"p2\" href=\"text/p2.xhtml\" media-type=\"application/xhtml+xml\"/>"
                        + "<item id=\"img\" href=\"images/p1.png\" properties=\"cover-image\" media-type=\"image/png\"/></manifest>"
                        + "<spine><itemref idref=\"p1\"/><itemref idref=\"p2\"/></spine></package>",
                "OEBPS/text/nav.xhtml", "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\"><body>"
                        + "<nav epub:type=\"toc\"><ol><li><a href=\"p1.xhtml\">Start</a></li><li><a href=\"p2.xhtml#end\">End</a></li></ol></nav>"
                        + "<nav epub:type=\"landmarks\"><ol><li><a href=\"p2.xhtml\">Landmark</a></li></ol></nav></body></html>",
                "OEBPS/text/p1.xhtml", page("<img src=\"../images/p1.png\"/>"),
                "OEBPS/text/p2.xhtml", page("<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\"><image xlink:href=\"../images/p2.png\"/></svg>"));
        EPubParser parser = new EPubParser(dir);
        assertTrue(parser.parse(true));

        EPubBaseStructure.EpubInfo info = parser.getEPubInfo();
        assertEquals("Picture Book", info.title);
        assertEquals("3.0", info.version);
        assertTrue(info.isFX);
        assertEquals("landscape", info.orientation);
        assertEquals("images/p1.png", info.cover);
        assertEquals("ltr", parser.getDirection());

        List<String> expected = new ArrayList<>();
        expected.add("1 Start text/p1.xhtml#");
        expected.add("2 End text/p2.xhtml#end");
        assertEquals(expected, labels(parser.getChapterItems()));

        List<String> images = new ArrayList<>();
        images.add("images/p1.png");
        images.add("images/p2.png");
        assertEquals(images, parser.getContentImageList());
    }

    @Test
    public void failsWithoutContainerOrSpine() throws Exception {
        assertFalse(new EPubParser(tmp.newFolder("empty").getPath()).parse());
        String dir = unpack("nospine.epub",
                "META-INF/container.xml", CONTAINER,
                "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\"><manifest/><spine/></package>");
        assertFalse(new EPubParser(dir).parse());
    }

    /**
     * A spine page with no TOC entry belongs to the chapter before it: chapter 1 is ch1 and ch3,
     * so obfuscating it leaves ch2 alone.
     */
    @Test
    public void obfuscatesOnlyTheChaptersSpinePages() throws Exception {
        String dir = epub2();
        EPubParser parser = new EPubParser(dir);
        assertTrue(parser.parse());
        assertTrue(parser.obfuseChapterFile(1));
        assertTrue(new File(dir, "OEBPS/text/ch1.xhtml.dat").exists());
        assertTrue(new File(dir, "OEBPS/text/ch3.xhtml.dat").exists());
        assertFalse(new File(dir, "OEBPS/text/ch2.xhtml.dat").exists());
    }
}

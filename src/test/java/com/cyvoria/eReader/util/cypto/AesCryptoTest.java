package com.cyvoria.eReader.util.cypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvoria.eReader.viewer.BookEnumType;
import com.cyvoria.eReader.viewer.pdf.PDFMeta;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A PDF book's meta.xml encrypted with a key (FileCypto over AesCrypto) is read back only with
 * that key.
 */
@RunWith(RobolectricTestRunner.class)
public class AesCryptoTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void encryptedMetaReadsBackOnlyWithItsKey() throws Exception {
        File dir = tmp.newFolder("book");
        StringBuilder copyright = new StringBuilder();
        for (int i = 0; i < 500; i++) copyright.append("rights ");
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><pdfmeta><bookname>My Book</bookname>"
                + "<direction>0</direction><copyright>" + copyright + "</copyright></pdfmeta>";
        File meta = new File(dir, PDFMeta.META_FILE_NAME);
        Files.write(meta.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        new File(dir, "1").createNewFile();
        new File(dir, "2").createNewFile();

        assertTrue(new PDFMeta("b1", dir.getPath(), BookEnumType.EncryptType.ENCRYPT_META).encrypt("key-1"));
        assertFalse(new String(Files.readAllBytes(meta.toPath()), StandardCharsets.ISO_8859_1).contains("My Book"));

        PDFMeta read = new PDFMeta("b1", dir.getPath(), BookEnumType.EncryptType.ENCRYPT_META);
        assertTrue(read.parserMeta("key-1"));
        assertEquals("My Book", read.bookname);
        assertEquals(copyright.toString(), read.copyright);
        assertTrue(read.getDirection());
        assertEquals(2, read.getPages());

        assertFalse(new PDFMeta("b1", dir.getPath(), BookEnumType.EncryptType.ENCRYPT_META).parserMeta("key-2"));
    }
}

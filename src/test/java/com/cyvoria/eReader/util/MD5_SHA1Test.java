package com.cyvoria.eReader.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

/**
 * Request signatures (MD5) and imported books' ids (SHA-1 of the file) against known digests.
 */
public class MD5_SHA1Test {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void digestsMatchTheKnownValues() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5_SHA1.calculateMD5("abc"));

        File book = tmp.newFile("book.epub");
        Files.write(book.toPath(), "abc".getBytes("UTF-8"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", MD5_SHA1.calculateSha1(book));
        assertNull(MD5_SHA1.calculateSha1(new File(tmp.getRoot(), "missing.epub")));
    }
}

package com.cyvoria.eReader.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/**
 * File moves behind downloads, bookmarks, book deletion (to the trash) and storage clean-up.
 */
public class FileUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String path, String text) throws Exception {
        File file = new File(tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void copiesKeepTheBytesAndMakeMissingFolders() throws Exception {
        File src = write("src.bin", "page image");
        File viaStreams = new File(tmp.getRoot(), "a/b/streams.bin");
        File viaChannels = new File(tmp.getRoot(), "c/d/channels.bin");

        assertTrue(FileUtil.copyFile(src.getPath(), viaStreams.getPath()));
        assertTrue(FileUtil.copyFileFast(src.getPath(), viaChannels.getPath()));
        assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(viaStreams.toPath()));
        assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(viaChannels.toPath()));
        assertFalse(FileUtil.copyFileFast(new File(tmp.getRoot(), "missing").getPath(), viaChannels.getPath()));
    }

    @Test
    public void deleteTreeRemovesAFolderWithAllItHoldsAndClearFolderKeepsIt() throws Exception {
        write("book/OEBPS/ch1.xhtml", "1");
        write("book/cover.jpg", "2");
        write("cache/a/b.tmp", "3");

        assertTrue(FileUtil.deleteTree(new File(tmp.getRoot(), "book").getPath()));
        assertFalse(new File(tmp.getRoot(), "book").exists());
        assertFalse(FileUtil.deleteTree(new File(tmp.getRoot(), "book")));

        FileUtil.clearFolder(new File(tmp.getRoot(), "cache"));
        assertTrue(new File(tmp.getRoot(), "cache").isDirectory());
        assertEquals(0, new File(tmp.getRoot(), "cache").list().length);
    }

    @Test
    public void moveFilePutsTheFolderIntoTheTrash() throws Exception {
        write("books/b1/content.epub", "epub");
        File trash = new File(tmp.getRoot(), "trash/20240101");

        assertTrue(FileUtil.moveFile(new File(tmp.getRoot(), "books/b1"), trash.getPath()));
        assertTrue(new File(trash, "b1/content.epub").isFile());
        assertFalse(new File(tmp.getRoot(), "books/b1").exists());
    }

    @Test
    public void storageCleanUpFindsTheArAndThreeDFolders() throws Exception {
        write("tract/b1/ar/model.sfb", "ar");
        write("tract/b2/text.xhtml", "x");
        write("tract/b3/book3d/p1.png", "3d");

        String tract = new File(tmp.getRoot(), "tract").getPath();
        assertEquals(Collections.singletonList(new File(tract, "b1/ar").getPath()),
                FileUtil.getFoldersByContentName(tract, ".sfb"));
        assertEquals(Collections.singletonList(new File(tract, "b3/book3d").getPath()),
                FileUtil.getFoldersByFolderName(tract, "book3d"));
    }
}

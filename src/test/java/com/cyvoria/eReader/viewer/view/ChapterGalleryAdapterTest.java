package com.cyvoria.eReader.viewer.view;

import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The EPUB reader's chapter strip finds the current chapter and the tapped one. */
@RunWith(RobolectricTestRunner.class)
public class ChapterGalleryAdapterTest {

    @Test
    public void currentChapterAndSelectionArePositioned() {
        MatrixCursor chapters = new MatrixCursor(new String[]{"_id", "chapterId", "name", "pdfImg", "chapter"});
        for (int i = 1; i <= 3; i++) chapters.addRow(new Object[]{i, "c" + i, "Chapter " + i, null, i});
        ChapterGalleryAdapter adapter = new ChapterGalleryAdapter(RuntimeEnvironment.getApplication(), chapters, 0, 1, "file:///book", "/work");

        adapter.setChapter(3);
        assertEquals(2, adapter.getSelected());
        adapter.setSelected(1);
        assertEquals(0, adapter.getSelected());
        adapter.setChapterId("c2");
        assertEquals(1, adapter.getSelected());
    }
}

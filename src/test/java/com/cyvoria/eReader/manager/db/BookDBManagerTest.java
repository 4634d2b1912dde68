package com.cyvoria.eReader.manager.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.cyvoria.eReader.data.DownLoadItem;
import com.cyvoria.eReader.db.book.data.BookDownloaded;
import com.cyvoria.eReader.db.book.data.BookDrawLine;
import com.cyvoria.eReader.db.book.data.BookMark;
import com.cyvoria.eReader.db.book.data.BookMemo;
import com.cyvoria.eReader.db.book.data.CustomCategories;
import com.cyvoria.eReader.db.provider.DBProviders;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BookDBManagerTest {

    private final BookDBManager db = BookDBManager.getInst();

    @Before
    public void setUp() {
        DBProviders.setUp();
    }

    private static int rows(Cursor c) {
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void aDownloadedBookGoesFromInsertedToCompleteAndIsDeleted() {
        BookDownloaded book = new BookDownloaded("u1", "b1");
        book.downloadType = 1;
        assertTrue(db.insertBookDownloaded(book) > 0);
        assertTrue(db.isBookDownloadedExist("u1", "b1"));
        assertFalse(db.isBookDownloaded("u1", "b1"));
        assertFalse(db.isBookDownloadedExist("u2", "b1"));
        db.completedBookDownloaded("u1", "b1");
        assertTrue(db.isBookDownloaded("u1", "b1"));
        assertTrue(db.isBookDownloadedIsReady("u1", "b1"));
        assertEquals(1, db.getBookDownloadedType("u1", "b1"));
        assertEquals(1, db.deleteBookDownloaded("u1", "b1"));
        assertEquals(-1, db.getBookDownloadType("u1", "b1"));
    }

    @Test
    public void shelfCategoriesAreNamedOnceAndHoldBooksUntilDeleted() {
        CustomCategories category = new CustomCategories();
        category.setUserId("u1");
        category.setCustomCategoryId("c1");
        category.setName("Travel");
        category.setRank("1");
        assertTrue(db.insertCustomCategory(category) > 0);
        assertEquals(1, db.checkCustomCategoryName("u1", "Travel", "c2"));
        assertEquals(0, db.checkCustomCategoryName("u1", "Travel", "c1"));
        db.updateCustomCategoryName("u1", "c1", "Trips");
        assertEquals(0, db.checkCustomCategoryName("u1", "Travel", "c2"));

        db.insertBookDownloaded(new BookDownloaded("u1", "b1"));
        db.updateCustomCategoryId("b1", "u1", "c1");
        assertTrue(db.isCustomCategoryBook("u1", "b1"));
        assertEquals(1, rows(db.getBookIdsByCustomCategoryId("u1", "c1")));
        db.deleteCustomCategoryById("u1", "c1");
        db.deleteBookDownloadedCustomCategoryById("u1", "c1");
        assertEquals(0, rows(db.getCategories("u1")));
        assertFalse(db.isCustomCategoryBook("u1", "b1"));
    }

    @Test
    public void bookmarksAreFoundAndDeletedByPageAndPercentRange() {
        BookMark mark = new BookMark("u1", "b1");
        mark.chapter = 2;
        mark.pageNo = 5;
        mark.percent = 30.5;
        assertTrue(db.insertBookMark(mark) > 0);
        assertEquals(1, rows(db.getBookMarkByPage("b1", "u1", "5")));
        assertEquals(0, db.deleteBookMarkByPercentRange("b1", "u1", "2", "31", "40"));
        assertEquals(1, db.deleteBookMarkByPercentRange("b1", "u1", "2", "30", "31"));
        assertEquals(0, rows(db.getBookMark("u1", "b1")));
    }

    @Test
    public void aMemoKeepsItsIdAndItsNoteIsUpdatedInPlace() {
        BookMemo memo = new BookMemo("u1", "b1");
        memo.chapter = 1;
        memo.pageNo = 3;
        memo.note = "first";
        long id = db.insertBookMemo(memo);
        assertEquals(id, memo._id);
        assertEquals(1, db.updateMemoNoteByIndex("second", String.valueOf(id)));
        Cursor c = db.getBookMemoByChapter("u1", "b1", "1");
        assertTrue(c.moveToFirst());
        assertEquals("second", c.getString(c.getColumnIndexOrThrow("note")));
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow("isModified")));
        c.close();
    }

    @Test
    public void drawLinesOverlappingARangeAreFoundAndReplaced() {
        BookDrawLine line = new BookDrawLine("u1", "b1");
        line.chapter = 1;
        line.startOffset = 10;
        line.endOffset = 20;
        db.insertBookDrawLine(line);
        assertEquals(1, rows(db.getBookDrawLineByRange("u1", "b1", 1, 15, 30)));
        assertEquals(0, rows(db.getBookDrawLineByRange("u1", "b1", 1, 21, 30)));
        assertEquals(1, db.deleteBookDrawLineByRange("u1", "b1", 1, 0, 10));
        assertEquals(0, rows(db.getBookDrawLine("u1", "b1")));
    }

    @Test
    public void theDownloadQueueHandsOutTheWaitingItemOfTheBookFirst() {
        ArrayList<DownLoadItem> items = new ArrayList<>();
        for (String book : new String[]{"b1", "b2"}) {
            DownLoadItem item = new DownLoadItem();
            item.userId = "u1";
            item.bookId = book;
            item.chapterId = book + "_0";
            item.itemId = book + "_meta";
            item.queueState = 1;
            item.queueType = "b1".equals(book) ? 0 : 2;
            items.add(item);
        }
        db.insertDownloadQueue(items);
        Cursor c = db.getDownloadQueueItem("u1", "b2", null, null);
        assertTrue(c.moveToFirst());
        assertEquals("b2", c.getString(c.getColumnIndexOrThrow("bookId")));
        int id = c.getInt(c.getColumnIndexOrThrow("_id"));
        c.close();
        db.deleteDownloadItemById(id);
        c = db.getDownloadQueueItem("u1", "b2", null, null);
        assertTrue(c.moveToFirst());
        assertEquals("b1", c.getString(c.getColumnIndexOrThrow("bookId")));
        c.close();
    }
}

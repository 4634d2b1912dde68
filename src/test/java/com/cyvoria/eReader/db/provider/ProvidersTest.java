package com.cyvoria.eReader.db.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.cyvoria.eReader.db.download.data.DownloadInfo;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.DownloadDBManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    private ContentResolver cr;

    @Before
    public void setUp() {
        DBProviders.setUp();
        cr = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private static ContentValues values(String... keyValues) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < keyValues.length; i += 2) {
            v.put(keyValues[i], keyValues[i + 1]);
        }
        return v;
    }

    private int count(Uri uri, String where, String... args) {
        Cursor c = cr.query(uri, null, where, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void bookDBProviderInsertsQueriesUpdatesAndDeletesRows() {
        Uri row = cr.insert(BookDBProvider.URI_BookMark, values("userId", "u1", "bookId", "b1", "chapter", "2", "pageNo", "7"));
        assertNotNull(row);
        assertEquals(1, cr.update(BookDBProvider.URI_BookMark, values("pageNo", "8"), "userId = ? AND bookId = ?", new String[]{"u1", "b1"}));
        Cursor c = cr.query(BookDBProvider.URI_BookMark, null, "_id = ?", new String[]{row.getLastPathSegment()}, null);
        assertTrue(c.moveToFirst());
        assertEquals(8, c.getInt(c.getColumnIndexOrThrow("pageNo")));
        c.close();
        assertEquals(1, cr.delete(BookDBProvider.URI_BookMark, "bookId = ?", new String[]{"b1"}));
        assertEquals(0, count(BookDBProvider.URI_BookMark, null));
    }

    @Test
    public void aUriNoProviderCodeKnowsIsRejected() {
        try {
            cr.delete(Uri.parse("content://" + BookDBProvider.AUTHORITY + "/NoSuchTable"), null, null);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().startsWith("delete: Unknown URI"));
        }
        try {
            cr.insert(BookMutliCmdProvider.URI_GetLocalCategory, new ContentValues());
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().startsWith("insert: Unknown URI"));
        }
        // CloudUpdateProvider only writes; a query through it is refused.
        try {
            cr.query(CloudUpdateProvider.URI_InsertOrUpdate_Categories, null, null, null, null);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().startsWith("query : Unknown URI"));
        }
        // StreamingDownloadProvider reports a failed query as no cursor.
        assertNull(cr.query(Uri.parse("content://" + BookDBProvider.AUTHORITY.replace("BookDBProvider", "StreamingDownloadProvider") + "/Nothing"),
                null, null, new String[]{"u1"}, null));
    }

    @Test
    public void cloudSyncUpdatesAnExistingRowInsteadOfAddingOne() {
        ContentValues[] first = {values("categoryId", "C1", "categoryName", "Novels", "categoryType", "1")};
        cr.bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_Categories, first);
        ContentValues[] again = {values("categoryId", "C1", "categoryName", "Fiction", "categoryType", "1")};
        cr.bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_Categories, again);
        Cursor c = cr.query(BookDBProvider.URI_Categories, null, "categoryId = ?", new String[]{"C1"}, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Fiction", c.getString(c.getColumnIndexOrThrow("categoryName")));
        c.close();
    }

    @Test
    public void aDeleteThenInsertSyncReplacesTheRowsAndReportsTheirCount() {
        cr.bulkInsert(CloudUpdateProvider.URI_DeleteAndInsert_BookSearch, new ContentValues[]{values("bookId", "b1"), values("bookId", "b2")});
        assertEquals(1, cr.bulkInsert(CloudUpdateProvider.URI_DeleteAndInsert_BookSearch, new ContentValues[]{values("bookId", "b3")}));
        assertEquals(1, count(BookDBProvider.URI_BookSearch, null));
    }

    @Test
    public void downloadThreadsAreSavedUpdatedAndDeletedByUrl() {
        DownloadDBManager dm = DownloadDBManager.getInst();
        dm.saveInfos(Arrays.asList(new DownloadInfo(0, 0, 99, 0, "http://h/b1.zip", null),
                new DownloadInfo(1, 100, 199, 0, "http://h/b1.zip", null)));
        assertTrue(dm.isHasInfors("http://h/b1.zip"));
        dm.updataInfos(1, 50, "http://h/b1.zip", "etag");
        List<DownloadInfo> infos = dm.getInfos("http://h/b1.zip");
        assertEquals(2, infos.size());
        assertEquals(50, infos.get(1).getCompeleteSize());
        assertEquals("etag", infos.get(1).getContentExtra());
        dm.deleteByBookId("b1");
        assertTrue(dm.getInfos("http://h/b1.zip").isEmpty());
    }

    @Test
    public void theShelfQueryListsTheUsersDownloadedBooksNotImportedOnes() {
        cr.insert(BookDBProvider.URI_BookDetail, values("bookId", "b1", "bookName", "One", "format", "0"));
        cr.insert(BookDBProvider.URI_BookDetail, values("bookId", "b2", "bookName", "Two", "format", "3"));
        cr.insert(BookDBProvider.URI_BookDownloaded, values("userId", "u1", "bookId", "b1", "downloadTime", "100"));
        cr.insert(BookDBProvider.URI_BookDownloaded, values("userId", "u1", "bookId", "b2", "downloadTime", "200"));
        cr.insert(BookDBProvider.URI_CloudOrderDetail, values("userId", "u1", "bookId", "b2", "orderType", "2"));
        Cursor c = cr.query(BookMutliCmdProvider.URI_GetLocalDownloadedContent, null, null,
                new String[]{"u1", "-1", "-1", "-1", "0", "false", "-1"}, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("b1", c.getString(c.getColumnIndexOrThrow("bookId")));
        c.close();
        Cursor imported = cr.query(BookMutliCmdProvider.URI_GetLocalImportContent, null, null,
                new String[]{"u1", "-1", "-1", "-1", "0", "false"}, null);
        assertEquals(1, imported.getCount());
        imported.close();
    }

    @Test
    public void syncedChapterMasksAreReadAndDeletedThroughTheirUri() {
        cr.bulkInsert(CloudUpdateProvider.URI_DeleteAndInsert_BookMask, new ContentValues[]{
                values("bookId", "b1", "chapter", "2", "availableTime", "100"), values("bookId", "b1", "chapter", "3", "availableTime", "100")});
        assertEquals(2, count(BookDBProvider.URI_BookMask, "bookId = ?", "b1"));
        assertEquals(1, cr.delete(BookDBProvider.URI_BookMask, "chapter = ?", new String[]{"2"}));
    }

    @Test
    public void anEmptySubscriptionSyncClearsTheCurrentUsersSubscriptions() {
        UserPreferencesManager.getInstance().saveData("u1", "key", "", "", "u1", UserPreferencesManager.TPAID_SHE);
        try {
            cr.insert(BookDBProvider.URI_Subscription, values("userId", "u1", "bookId", "b1", "bookISBN", "i1"));
            cr.bulkInsert(CloudUpdateProvider.URI_UpdateOrInsertAndDelete_Subscription, new ContentValues[0]);
            assertEquals(0, count(BookDBProvider.URI_Subscription, "userId = ?", "u1"));
        } finally {
            UserPreferencesManager.getInstance().clearData();
        }
    }
}

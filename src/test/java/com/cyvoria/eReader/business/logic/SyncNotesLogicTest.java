package com.cyvoria.eReader.business.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.cyvoria.eReader.book.data.BookInfoForPostPisData;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.ApiURL;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Syncs a member's bookmarks and last-read positions with a local HTTP server that the API host
 * setting points at, and checks what the server got and what the app's database then holds.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncNotesLogicTest {

    private static final String MEMBER = "member1";
    private HttpServer server;
    /** Body answered with 200, per "METHOD path"; anything else gets the status in statuses or 404. */
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String key = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            received.add(key + " " + exchange.getRequestHeaders().getFirst("Pis-Acct") + " " + body);
            String answer = answers.get(key);
            byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer == null ? statuses.getOrDefault(key, 404) : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty(ApiURL.HOST_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        UserPreferencesManager upm = UserPreferencesManager.getInstance();
        upm.saveData(MEMBER, "session1", "", "", "m1@example.com", UserPreferencesManager.TPAID_SHE);
        upm.saveMyDocSyncServer(true);
        upm.saveLastReadSyncServer(true);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @After
    public void tearDown() {
        System.clearProperty(ApiURL.HOST_PROPERTY);
        UserPreferencesManager.getInstance().clearData();
        server.stop(0);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private void insert(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        values.put("userId", MEMBER);
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        resolver.insert(uri, values);
    }

    /** The column of the member's row picked by where, or null when there is no such row. */
    private String column(Uri uri, String where, String arg, String column) {
        Cursor c = resolver.query(uri, null, "userId=? AND " + where, new String[]{MEMBER, arg}, null);
        String value = c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
        c.close();
        return value;
    }

    @Test
    public void newBookmarkIsPostedAndTheServerListIsMergedIn() throws Exception {
        insert(BookDBProvider.URI_BookMark, "bookId", "B1", "chapter", 2, "pageNo", 5, "name", "Chapter 2", "lastModifiedTime", 1000);
        // Synced before and gone from the server since: deleted on another device.
        insert(BookDBProvider.URI_BookMark, "bookId", "B3", "chapter", 1, "pageNo", 1, "syncId", "S3", "isModified", 0);
        answers.put("POST /pis/knote/bookmark/", "{\"id\":\"S1\",\"account\":\"member1\"}");
        answers.put("GET /pis/knote/bookmark/", "[{\"id\":\"S1\",\"bookId\":\"B1\",\"chapId\":\"2\",\"bookPage\":\"5\",\"lastUpdate\":\"1000\"},"
                + "{\"id\":\"S2\",\"bookId\":\"B2\",\"chapId\":\"4\",\"bookPage\":\"9\",\"chapName\":\"Chapter 4\",\"lastUpdate\":\"2000\"}]");

        SyncNotesLogic.getInstance().syncUserNotes(MEMBER, true);

        await(() -> column(BookDBProvider.URI_BookMark, "syncId=?", "S2", "bookId") != null
                && column(BookDBProvider.URI_BookMark, "syncId=?", "S3", "bookId") == null);
        String post = received.get(0);
        assertTrue(post, post.startsWith("POST /pis/knote/bookmark/ member1 "));
        assertTrue(post, post.contains("bookId=B1") && post.contains("chapId=2") && post.contains("bookPage=5"));
        assertEquals("S1", column(BookDBProvider.URI_BookMark, "bookId=?", "B1", "syncId"));
        assertEquals("9", column(BookDBProvider.URI_BookMark, "syncId=?", "S2", "pageNo"));
        assertNull(column(BookDBProvider.URI_BookMark, "syncId=?", "S3", "bookId"));
    }

    @Test
    public void failedBookmarkPostStopsTheSyncAndKeepsTheMarkForNextTime() throws Exception {
        insert(BookDBProvider.URI_BookMark, "bookId", "B1", "chapter", 2, "pageNo", 5);
        statuses.put("POST /pis/knote/bookmark/", 500);

        SyncNotesLogic.getInstance().syncUserNotes(MEMBER, true);

        await(() -> !received.isEmpty());
        Thread.sleep(300);
        assertEquals(1, received.size());
        assertNull(column(BookDBProvider.URI_BookMark, "bookId=?", "B1", "syncId"));
    }

    @Test
    public void anImportedBookWithoutANameIsPostedWithoutATitle() throws Exception {
        SyncNotesLogic.getInstance().pisPostBookInfo(new BookInfoForPostPisData("D1", 1, "100"));

        await(() -> !received.isEmpty());
        assertTrue(received.get(0), received.get(0).contains("sha1=D1") && !received.get(0).contains("title"));
    }

    @Test
    public void lastReadPositionsArePostedAndNewerServerOnesTakeOver() throws Exception {
        insert(BookDBProvider.URI_BookDownloaded, "bookId", "B1", "chapter", 3, "pageNo", 12, "rate", 0.4, "lastReadTime", 5000, "isModified", 1);
        insert(BookDBProvider.URI_BookDownloaded, "bookId", "B2", "chapter", 1, "pageNo", 2, "lastReadTime", 1000, "isModified", 0);
        answers.put("POST /pis/reading/progress/", "{\"id\":\"R1\"}");
        answers.put("GET /pis/reading/progress/", "[{\"id\":\"R2\",\"bookId\":\"B2\",\"chapter\":\"7\",\"pageNo\":\"30\",\"percent\":\"0.9\",\"lastReadTime\":\"9000\"}]");

        SyncNotesLogic.getInstance().postUserAllBookLastRead(MEMBER, true);

        await(() -> "7".equals(column(BookDBProvider.URI_BookDownloaded, "bookId=?", "B2", "chapter")));
        String post = received.get(0);
        assertTrue(post, post.startsWith("POST /pis/reading/progress/ member1 ") && post.contains("bookId=B1")
                && post.contains("chapter=3") && post.contains("pageNo=12"));
        assertEquals("R1", column(BookDBProvider.URI_BookDownloaded, "bookId=?", "B1", "syncId"));
        assertEquals("0", column(BookDBProvider.URI_BookDownloaded, "bookId=?", "B1", "isModified"));
        assertEquals("30", column(BookDBProvider.URI_BookDownloaded, "bookId=?", "B2", "pageNo"));
    }
}

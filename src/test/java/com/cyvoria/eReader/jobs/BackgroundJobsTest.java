package com.cyvoria.eReader.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.BlogArticleReaderActivity;
import com.cyvoria.eReader.activity.VersionCheckActivity;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.activity.epub.NewEpubReaderActivity;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.CommunicationLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.downloader.streaming.StreamingTask;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.ApiURL;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetRecommendTheme;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetUserDownloadRecord;
import com.cyvoria.log.LogSystem;
import com.cyvoria.log.LogSystemManager;
import com.google.gson.JsonObject;
import com.squareup.otto.Subscribe;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpExchange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The background jobs as the app starts them: SyncDataLogic, DownloadLogic, the main
 * screen's update check and the error and usage logs, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest extends JobsTestBase {

    @Test
    public void bookListSyncFillsTheShelfAndBroadcastsTheUpdateState() throws Exception {
        listen("APP_UPDATE_STATUS");
        login("reader@example.com", "lamp-2026");
        SyncDataLogic.getInstance().syncBookList(RuntimeEnvironment.getApplication(), true);
        await(() -> broadcasts.stream().anyMatch(i -> !"APP_UPDATEING".equals(i.getStringExtra("appUpdateState"))));
        assertEquals("APP_UPDATE_SUCCESS", broadcasts.get(broadcasts.size() - 1).getStringExtra("appUpdateState"));
        assertTrue(BookDBManager.getInst().isBookIdExist("B001"));
        assertTrue(BookDBManager.getInst().isBookIdExist("B003"));
    }

    @Test
    public void wholeBookDownloadUnpacksTheOwnedBookMarksItDownloadedAndLogsIt() throws Exception {
        login("reader@example.com", "lamp-2026");
        SyncDataLogic.getInstance().syncBookList(RuntimeEnvironment.getApplication(), true);
        await(() -> BookDBManager.getInst().isBookIdExist("B002"));
        DownloadLogic.getInstance().startDownload("u1001", "B002");
        String records = FeedApiURL.GetUserDownloadRecordUrlV5().replaceFirst("\\?.*",
                "?sessionKey=" + UserPreferencesManager.getInstance().getSessionId());
        await(() -> read(records).contains("River Maps"));
        assertTrue(read(records).contains("B002"));
        assertTrue(BookDBManager.getInst().isBookDownloaded("u1001", "B002"));
        // Unpacked, and the PDF's leading bytes swapped out into its key file.
        File dir = new File(BookManager.getInstance().getBookExtractDirPath("B002", false));
        assertTrue(new File(dir, "B002.pdf.dat").exists());
        assertFalse(new String(Files.readAllBytes(new File(dir, "B002.pdf").toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
    }

    /** Keeps the download queue's one executor thread busy until the latch it returns counts down. */
    private static CountDownLatch busyQueueExecutor() {
        CountDownLatch busy = new CountDownLatch(1);
        Executor executor = ReflectionHelpers.getStaticField(StreamingTask.class, "executor");
        executor.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return busy;
    }

    @Test
    public void downloadsStartedWhileTheQueueLoopIsBusyAllFinish() throws Exception {
        login("reader@example.com", "lamp-2026");
        SyncDataLogic.getInstance().syncBookList(RuntimeEnvironment.getApplication(), true);
        await(() -> BookDBManager.getInst().isBookIdExist("B003"));
        // The loop reads the empty queue while its one executor thread is still busy.
        CountDownLatch busy = busyQueueExecutor();
        DownloadLogic.getInstance().startDownloadTask();
        await(() -> ReflectionHelpers.getStaticField(StreamingTask.class, "cmd") != null);
        for (String book : new String[]{"B001", "B002", "B003"}) DownloadLogic.getInstance().startDownload("u1001", book);
        Thread.sleep(500); // each start woke the loop, which found that Command pending and waits again
        busy.countDown();
        await(() -> BookDBManager.getInst().isBookDownloaded("u1001", "B003"));
        for (String book : new String[]{"B001", "B002", "B003"}) assertTrue(book, BookDBManager.getInst().isBookDownloaded("u1001", book));
    }

    @Test
    public void pausingAllDownloadsAsTheQueueLoopEndsThrowsNothingAndAStartMeanwhileKeepsItsLoop() throws Exception {
        DownloadLogic logic = DownloadLogic.getInstance();
        logic.startDownloadTask();
        Thread.sleep(300); // the loop finds the queue empty and waits
        // Paused, the loop ends after its short pause; a start in that pause makes the next loop, which stays.
        logic.pauseAllDownload("u1001");
        logic.startDownloadTask();
        Object next = ReflectionHelpers.getStaticField(StreamingTask.class, "task");
        Thread.sleep(300);
        assertSame(next, ReflectionHelpers.getStaticField(StreamingTask.class, "task"));
        assertTrue(logic.isRunning());

        // The loop's one executor thread is busy, so the Command the loop builds stays pending.
        CountDownLatch busy = busyQueueExecutor();
        logic.startDownloadTask();
        await(() -> ReflectionHelpers.getStaticField(StreamingTask.class, "cmd") != null);
        logic.startDownloadTask(); // wakes the loop, which pauses shortly
        // The cancel (as logout and the experience's end call it) stops the pending Command while
        // the loop, its pause over, ends.
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread cancel = new Thread(() -> {
            try {
                logic.cancelAllDownloadQueue("u1001");
            } catch (Throwable t) {
                thrown.add(t);
            }
        });
        Object loop = ReflectionHelpers.getStaticField(StreamingTask.class, "task");
        synchronized (ReflectionHelpers.getField(loop, "syncObj")) {
            cancel.start();
            Thread.sleep(300);
        }
        cancel.join();
        busy.countDown();
        assertEquals(List.of(), thrown);
    }

    @Test
    public void aDownloadRecordRequestThatTheLoginPageDropsLeavesLaterSyncsOn() throws Exception {
        listen(RequestType.GET_USER_DOWNLOAD_RECORD_V5.toString());
        login("reader@example.com", "lamp-2026");
        // Between the app and the stand-in: the first request waits, so the record's waits behind it.
        CountDownLatch asked = new CountDownLatch(1), go = new CountDownLatch(1);
        HttpServer gate = gate(new ArrayList<>(), asked, go);
        SyncDataLogic.getInstance().syncPrefererence();
        assertTrue(asked.await(30, TimeUnit.SECONDS));
        System.setProperty(ApiURL.HOST_PROPERTY, server.url());
        SyncDataLogic.getInstance().syncUserDownloadRecordV5("720", "0", "20");
        // The lbs login page drops the requests (LoginFragment.onViewCreated).
        Robolectric.buildActivity(WebLoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), WebLoginActivity.class)
                .putExtra(WebLoginActivity.BUNDLE_BOOLEAN_LBS_LOGIN, true)).setup();
        go.countDown();
        gate.stop(0);
        assertTrue(SyncDataLogic.getInstance().syncUserDownloadRecordV5("720", "0", "20") != -1);
        await(() -> reportEvents().contains(RequestEvent.GetUserDownloadRecordV5.END));
        assertTrue(reportEvents().contains(RequestEvent.GetUserDownloadRecordV5.END));
    }

    @Test
    public void feedRepliesWithAnErrorCodeAreReportedAsFailuresAndKeepTheDownloadHistory() throws Exception {
        List<Object> answers = new CopyOnWriteArrayList<>();
        Object subscriber = new Object() {
            @Subscribe public void onRecords(RequestEventGetUserDownloadRecord event) { answers.add(event.type); }
            @Subscribe public void onThemes(RequestEventGetRecommendTheme event) { answers.add(event.type); }
        };
        BusProvider.getInstance().register(subscriber);
        try {
            listen(RequestType.GET_USER_DOWNLOAD_RECORD_V5.toString(), RequestType.GET_SELECTION_LASTEST.toString());
            login("reader@example.com", "lamp-2026");
            BlogArticleReaderActivity.sendUserDownloadLog("B001", null, false);
            String records = FeedApiURL.GetUserDownloadRecordUrlV5().replaceFirst("\\?.*",
                    "?sessionKey=" + UserPreferencesManager.getInstance().getSessionId());
            await(() -> read(records).contains("B001"));
            SyncDataLogic.getInstance().syncUserDownloadRecordV5("720", "0", "20");
            await(() -> reportEvents().contains(RequestEvent.GetUserDownloadRecordV5.END));
            assertEquals(1, historyRows());
            // The session has expired: the stand-in answers resultCode -1 and no records.
            UserPreferencesManager.getInstance().saveData("u1001", "expired", "", "", "reader@example.com", UserPreferencesManager.TPAID_SHE);
            SyncDataLogic.getInstance().syncUserDownloadRecordV5("720", "0", "20");
            await(() -> answers.size() == 2);
            assertEquals(List.of(RequestEventGetUserDownloadRecord.EventType.SUCCESS, RequestEventGetUserDownloadRecord.EventType.FAIL), answers);
            assertEquals(1, historyRows());

            // The VIP article count and the banner themes, refused the same way.
            HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            refusing.createContext("/", exchange -> {
                byte[] body = (exchange.getRequestURI().getPath().contains("banner") ? "{\"code\":\"401\"}"
                        : "{\"resultCode\":\"-1\",\"count\":0}").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            refusing.start();
            System.setProperty(ApiURL.HOST_PROPERTY, "http://127.0.0.1:" + refusing.getAddress().getPort() + "/");
            SyncDataLogic.getInstance().syncSelectionLastest("0", "0");
            SyncDataLogic.getInstance().syncBannerArticlePackage("P1");
            await(() -> answers.size() == 3 && reportEvents().contains(RequestEvent.GetSelectionLastest.END));
            refusing.stop(0);
            assertEquals(RequestEventGetRecommendTheme.EventType.FAIL, answers.get(2));
            assertTrue(reportEvents().toString(), reportEvents().contains(RequestEvent.GetSelectionLastest.ERROR));
        } finally {
            BusProvider.getInstance().unregister(subscriber);
        }
    }

    private static int historyRows() {
        try (Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(BookDBProvider.URI_DownloadHistory, null, null, null, null)) {
            return rows.getCount();
        }
    }

    /** Hands a request on to the stand-in (with its Range, or the form of a POST) and its answer back, only the first half of it when cut. */
    private void forward(HttpExchange exchange, String range, boolean cut) throws IOException {
        HttpURLConnection book = (HttpURLConnection) new URL(server.url() + exchange.getRequestURI().toString().substring(1)).openConnection();
        if (range != null) book.setRequestProperty("Range", range);
        if ("POST".equals(exchange.getRequestMethod())) {
            book.setDoOutput(true);
            book.getOutputStream().write(exchange.getRequestBody().readAllBytes());
        }
        int code = book.getResponseCode();
        byte[] body = code < 400 ? book.getInputStream().readAllBytes() : new byte[0];
        for (String header : new String[]{"Content-Type", "Content-Extra", "Content-Range"}) {
            if (book.getHeaderField(header) != null) exchange.getResponseHeaders().add(header, book.getHeaderField(header));
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body, 0, cut ? body.length / 2 : body.length);
        exchange.close();
    }

    @Test
    public void aDownloadCutHalfWayResumesWhereItStoppedAndTheBookOpens() throws Exception {
        login("reader@example.com", "lamp-2026");
        SyncDataLogic.getInstance().syncBookList(RuntimeEnvironment.getApplication(), true);
        await(() -> BookDBManager.getInst().isBookIdExist("B001"));
        // Between the app and the stand-in: the first answer breaks off half-way, the next goes on.
        List<String> ranges = new CopyOnWriteArrayList<>();
        HttpServer cutter = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cutter.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            if (range != null) System.setProperty(ApiURL.HOST_PROPERTY, server.url());
            forward(exchange, range, range == null);
        });
        cutter.start();
        System.setProperty(ApiURL.HOST_PROPERTY, "http://127.0.0.1:" + cutter.getAddress().getPort() + "/");
        // The queue takes the broken item up again itself (its error rows are selected too), from
        // where the file stopped.
        DownloadLogic.getInstance().startDownload("u1001", "B001");
        await(() -> BookDBManager.getInst().isBookDownloaded("u1001", "B001"));
        cutter.stop(0);
        assertEquals(2, ranges.size());
        assertEquals("null", ranges.get(0));
        assertTrue(ranges.get(1), ranges.get(1).matches("bytes=[1-9][0-9]*-"));
        Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(BookLogic.getInstance().openBook("B001", BookLogic.BookSelfType.Local, shelf));
        assertEquals(NewEpubReaderActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Puts a gate between the app and the stand-in: each request (its Range kept in ranges) counts
     * asked down, waits for go, and is handed on.
     */
    private HttpServer gate(List<String> ranges, CountDownLatch asked, CountDownLatch go) throws IOException {
        HttpServer gate = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gate.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            asked.countDown();
            try {
                go.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            forward(exchange, range, false);
        });
        gate.start();
        System.setProperty(ApiURL.HOST_PROPERTY, "http://127.0.0.1:" + gate.getAddress().getPort() + "/");
        return gate;
    }

    @Test
    public void aBookThatFinishesWhileRequestsPauseItsDownloadIsKeptAndNotFetchedPastItsEnd() throws Exception {
        login("reader@example.com", "lamp-2026");
        SyncDataLogic.getInstance().syncBookList(RuntimeEnvironment.getApplication(), true);
        await(() -> BookDBManager.getInst().isBookIdExist("B005"));
        // Between the app and the stand-in: the book's answer waits until the requests below have started.
        List<String> ranges = new CopyOnWriteArrayList<>();
        CountDownLatch asked = new CountDownLatch(1), go = new CountDownLatch(1);
        HttpServer gate = gate(ranges, asked, go);
        DownloadLogic.getInstance().startDownload("u1001", "B005");
        assertTrue(asked.await(30, TimeUnit.SECONDS));
        System.setProperty(ApiURL.HOST_PROPERTY, server.url());
        // Two requests start (CommunicationLogic's onStart): each pauses the download.
        DownloadLogic.getInstance().stopDownloadTask();
        DownloadLogic.getInstance().stopDownloadTask();
        go.countDown();
        // The small book comes in one read, so its run completes all the same (its rows go, the book
        // is kept); then the requests end and the queue goes on (onEnd).
        await(() -> BookDBManager.getInst().isBookDownloaded("u1001", "B005"));
        DownloadLogic.getInstance().startDownloadTask();
        gate.stop(0);
        assertTrue(BookDBManager.getInst().isBookDownloaded("u1001", "B005"));
        assertEquals(List.of("null"), ranges);
    }

    @Test
    public void chapterStreamingFetchesTheMetaThenOnlyThatChapter() throws Exception {
        login("reader@example.com", "lamp-2026");
        SyncDataLogic.getInstance().syncBookList(RuntimeEnvironment.getApplication(), true);
        await(() -> BookDBManager.getInst().isBookIdExist("B001"));
        DownloadLogic.getInstance().startChapterStreaming("u1001", "B001", 1, 0);
        // Meta first (container, package, table of contents), then chapter 1's page alone.
        await(() -> DownloadLogic.getInstance().isChapterDownloaded("B001", 1));
        assertTrue(DownloadLogic.getInstance().isChapterDownloaded("B001", 1));
        File dir = new File(BookManager.getInstance().getBookExtractDirPath("B001", false), "OEBPS");
        assertTrue(new File(dir, "c1.xhtml.dat").exists());
        assertFalse(new File(dir, "c2.xhtml").exists());
    }

    @Test
    public void pageStreamingOfAPdfFetchesItsByteRangesAndDrawsThePage() throws Exception {
        login("reader@example.com", "lamp-2026");
        SyncDataLogic.getInstance().syncBookList(RuntimeEnvironment.getApplication(), true);
        await(() -> BookDBManager.getInst().isBookIdExist("B004"));
        SyncDataLogic.getInstance().syncBookInfo("B004", false, true); // its chapters and pages, as the detail page asks them
        await(() -> BookLogic.getInstance().isHaveBookStructure("u1001", "B004"));
        // Between the app and the stand-in: while the first byte ranges (the layout's) come, a request
        // starts and ends (CommunicationLogic's onStart and onEnd), which stops the queue and starts it
        // again, so the page's streaming is started a second time.
        HttpServer gate = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicBoolean held = new AtomicBoolean();
        gate.createContext("/", exchange -> {
            if ("POST".equals(exchange.getRequestMethod()) && !held.getAndSet(true)) {
                DownloadLogic.getInstance().stopDownloadTask();
                DownloadLogic.getInstance().startDownloadTask();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            forward(exchange, exchange.getRequestHeaders().getFirst("Range"), false);
        });
        gate.start();
        System.setProperty(ApiURL.HOST_PROPERTY, "http://127.0.0.1:" + gate.getAddress().getPort() + "/");
        DownloadLogic.getInstance().startPageStreaming("u1001", "B004", 2, 0);
        // The layout, then the ranges of the PDF's header, cross-reference and pages and of page 2's objects.
        File dir = new File(BookManager.getInstance().getBookExtractDirPath("B004", false));
        await(() -> DownloadLogic.getInstance().isPageDownloaded("B004", 2));
        gate.stop(0);
        assertTrue(held.get());
        assertTrue(DownloadLogic.getInstance().isPageDownloaded("B004", 2));
        assertTrue(new File(dir, "001").exists()); // page 2's picture, as the renderer drew it
    }

    @Test
    public void aNewerVersionInTheStartUpPreferenceBringsTheUpdatePromptThatOpensTheStore() throws Exception {
        restartServerWith("\"latest\": 6.1,", "\"latest\": 6.2,");
        SyncDataLogic.getInstance().syncPrefererence();
        await(() -> PersonalLogic.getInstance().getLatestVersion() == 6.2f);
        assertEquals(6.0f, PersonalLogic.getInstance().getMinimalVersion(), 0f);

        Robolectric.buildActivity(MainActivityV5.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        View prompt = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (find(dialog.getWindow().getDecorView(), "v6.2.0") != null) prompt = dialog.getWindow().getDecorView();
        }
        // Installed 6.1.1 is above the minimum: the prompt may be put off.
        assertTrue(find(prompt, "稍後提醒") != null);
        find(prompt, "前往更新").performClick();
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.she.eReader.eink", market.getDataString());
    }

    @Test
    public void theVersionScreenShowsTheInstalledVersionAndOpensTheStoreWhenANewerOneIsOut() throws Exception {
        // No newer version known: nothing to update.
        VersionCheckActivity upToDate = Robolectric.buildActivity(VersionCheckActivity.class).setup().get();
        assertEquals(View.GONE, upToDate.findViewById(R.id.txUpdateVersion).getVisibility());

        restartServerWith("\"latest\": 6.1,", "\"latest\": 6.2,");
        SyncDataLogic.getInstance().syncPrefererence();
        await(() -> PersonalLogic.getInstance().getLatestVersion() == 6.2f);
        VersionCheckActivity screen = Robolectric.buildActivity(VersionCheckActivity.class).setup().get();
        assertEquals("v6.1.1", ((TextView) screen.findViewById(R.id.txCurrentVersion)).getText().toString());
        View update = screen.findViewById(R.id.txUpdateVersion);
        assertEquals(View.VISIBLE, update.getVisibility());
        update.performClick();
        assertEquals("market://details?id=com.she.eReader.eink", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void aBrokenBookIsReportedToPisAndUsageLogsAreHandedOver() throws Exception {
        listen("SEND_ERROR_BACK_TO_SERVER");
        login("reader@example.com", "lamp-2026");
        Activity reader = Robolectric.buildActivity(Activity.class).setup().get();
        BookLogic.getInstance().openBookErrorDialog(reader, "u1001", "B001", 2, 5, BookLogic.BookErrorType.BookError);
        await(() -> reportEvents().size() > 1);
        assertEquals(RequestEvent.SendErrorBackToServer.SUCCEED, reportEvents().get(1));
        // Filed under the account, with the book, chapter and page it names.
        JsonObject report = server.logs("u1001", "pis/errback").get(0);
        assertEquals("B001 2 5", report.get("bookId").getAsString() + " " + report.get("chapterIndex").getAsString()
                + " " + report.get("pageIndex").getAsString());

        BookLogManager.getInstance().saveToStoreLog();
        assertTrue(unsentLogs() > 0);
        SyncDataLogic.getInstance().syncLog();
        await(() -> unsentLogs() == 0);
        assertEquals(0, unsentLogs());
    }

    @Test
    public void theAppStartRegistersWithTheLogServerAndUploadsTheLogItAsksFor() throws Exception {
        // Signed in on an earlier run; the stand-in asks for the logs of u1001 (logAccounts).
        UserPreferencesManager.getInstance().saveData("u1001", "key1", "", "", "reader@example.com", UserPreferencesManager.TPAID_SHE);
        File bookList = new File(LogSystemManager.LOG_BOOK_LIST_PATH, "list1");
        bookList.getParentFile().mkdirs();
        Files.write(bookList.toPath(), "B001".getBytes(StandardCharsets.UTF_8));
        endLogSession();

        ((HBApplication) RuntimeEnvironment.getApplication()).onCreate();
        await(() -> !bookList.exists());
        assertTrue(LogSystemManager.getInst().isKeepLog());
        // The upload was answered OK: the app removed the zip it sent.
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "booklistfiles").exists());
    }

    /**
     * The process has one log session, opened by the first start of the app in it: end it, as
     * the end of the process does, so that the next start opens its own.
     */
    private static void endLogSession() throws Exception {
        LogSystem log = LogSystem.getInstance();
        Field field = LogSystem.class.getDeclaredField("commThread");
        field.setAccessible(true);
        await(() -> {
            log.stopCommunication();
            Thread session = (Thread) get(field, log);
            return session == null || !session.isAlive();
        });
        field.set(log, null);
    }

    private static Object get(Field field, Object owner) {
        try {
            return field.get(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<Object> reportEvents() {
        List<Object> out = new ArrayList<>();
        for (Intent i : broadcasts) out.add(i.getSerializableExtra(CommunicationLogic.EVENT));
        return out;
    }

    private static int unsentLogs() {
        try (Cursor logs = BookDBManager.getInst().gePISLogs("u1001")) {
            return logs.getCount();
        }
    }
}

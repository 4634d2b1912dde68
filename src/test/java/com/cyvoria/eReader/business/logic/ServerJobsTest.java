package com.cyvoria.eReader.business.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyvoria.eReader.data.GetArDataRequestParam;
import com.cyvoria.eReader.data.MissionAuthTokenRequestParam;
import com.cyvoria.eReader.data.TokenOnlyParam;
import com.cyvoria.eReader.downloader.Downloader;
import com.cyvoria.eReader.downloader.HamiDownloader;
import com.cyvoria.eReader.downloader.streaming.StreamingTask.ErrorType;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.ApiURL;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetArData;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetBookList;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetHomeData;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetRecommendKeyword;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetSingleBook;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventPostLoginDone;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;

/**
 * Runs the app's server jobs (login, home, book lists, single book, a refused book download)
 * through its own CommunicationLogic and DownloadLogic against the stand-in server of
 * stubs/server, started as the launcher starts it, with the data of stubs/server/data.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandInServer server;
    private String previousHost;
    private final List<Object> events = new CopyOnWriteArrayList<>();

    public class Events {
        @Subscribe
        public void onLogin(RequestEventPostLoginDone event) {
            events.add(event);
        }

        @Subscribe
        public void onHome(RequestEventGetHomeData event) {
            events.add(event);
        }

        @Subscribe
        public void onBookList(RequestEventGetBookList event) {
            events.add(event);
        }

        @Subscribe
        public void onSingleBook(RequestEventGetSingleBook event) {
            events.add(event);
        }

        @Subscribe
        public void onArData(RequestEventGetArData event) {
            events.add(event);
        }

        @Subscribe
        public void onKeywords(RequestEventGetRecommendKeyword event) {
            events.add(event);
        }
    }

    private final Events subscriber = new Events();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(new File("stubs/server/data"));
        previousHost = System.getProperty(ApiURL.HOST_PROPERTY);
        System.setProperty(ApiURL.HOST_PROPERTY, server.url());
        BusProvider.getInstance().register(subscriber);
    }

    @After
    public void tearDown() {
        BusProvider.getInstance().unregister(subscriber);
        if (previousHost == null) {
            System.clearProperty(ApiURL.HOST_PROPERTY);
        } else {
            System.setProperty(ApiURL.HOST_PROPERTY, previousHost);
        }
        UserPreferencesManager.getInstance().clearData();
        server.stop();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next event of that type, taken off the list. */
    private <T> T next(Class<T> type) throws InterruptedException {
        await(() -> events.stream().anyMatch(type::isInstance));
        Object event = events.stream().filter(type::isInstance).findFirst().orElseThrow(AssertionError::new);
        events.remove(event);
        return type.cast(event);
    }

    /** Logs in as LoginFragment.onLoginDone keeps a good answer; returns the answer. */
    private RequestEventPostLoginDone login(String account, String password) throws InterruptedException {
        CommunicationLogic.getInstance().postFeedLogin(account, password);
        RequestEventPostLoginDone done = next(RequestEventPostLoginDone.class);
        if ("0".equals(done.getResultCode())) {
            UserPreferencesManager.getInstance().saveData(done.getUser_id(), done.getSessionKey(), "", "",
                    done.getAccount(), UserPreferencesManager.TPAID_SHE);
        }
        return done;
    }

    @Test
    public void loginHomeBookListAndSingleBookComeFromTheAccountsData() throws Exception {
        RequestEventPostLoginDone wrong = login("reader@example.com", "not-the-password");
        assertEquals("1", wrong.getResultCode());
        assertNull(wrong.getSessionKey());

        RequestEventPostLoginDone done = login("reader@example.com", "lamp-2026");
        assertEquals("0", done.getResultCode());
        assertEquals("u1001", done.getUser_id());
        String key = done.getSessionKey();

        // The bought-books list holds the account's shelf only; the package book comes with home.
        CommunicationLogic.getInstance().addRequestToPriorityQueue(RequestType.GET_BOOK_LIST_V5, "u1001", key, "0", "", "", "0", "shelf");
        assertEquals(RequestEventGetBookList.EventType.SUCCESS, next(RequestEventGetBookList.class).type);
        assertTrue(BookDBManager.getInst().isBookIdExist("B002"));
        assertFalse(BookDBManager.getInst().isBookIdExist("B003"));

        CommunicationLogic.getInstance().addRequestToPriorityQueue(RequestType.GET_HOME_DATA, new TokenOnlyParam("u1001", "", "", ""));
        assertEquals(RequestEventGetHomeData.EventType.SUCCESS, next(RequestEventGetHomeData.class).type);
        assertTrue(BookDBManager.getInst().isBookIdExist("B003"));
        assertTrue(UserPreferencesManager.getInstance().getPrefIsPopularOn("u1001"));

        CommunicationLogic.getInstance().addRequestToPriorityQueue(RequestType.GET_SINGLE_BOOK_V5, "u1001", key, "pushbuy", "B001", "0");
        RequestEventGetSingleBook single = next(RequestEventGetSingleBook.class);
        assertEquals(RequestEventGetSingleBook.EventType.SUCCESS, single.type);
        assertEquals("pushbuy_B001_1", single.message);

        CommunicationLogic.getInstance().addRequestToPriorityQueue(RequestType.GET_SINGLE_BOOK_V5, "u1001", key, "pushbuy", "B999", "0");
        assertEquals(RequestEventGetSingleBook.EventType.FAIL, next(RequestEventGetSingleBook.class).type);
    }

    /**
     * The AR data, which the server doesn't serve: its 404 is reported as success with "No Data",
     * on which the app's success branch throws; the request is not reported as failed as well.
     */
    @Test
    public void aListenerThrowingOnSuccessDoesNotFailTheSameRequest() throws Exception {
        String key = login("reader@example.com", "lamp-2026").getSessionKey();
        SyncDataLogic.getInstance().getMissionAuthTokenV5(new MissionAuthTokenRequestParam().setUserId("u1001").setSessionKey(key));
        await(() -> UserPreferencesManager.getInstance().getMissionAuthToken("u1001") != null);
        CommunicationLogic.getInstance().getArDataV5(new GetArDataRequestParam("", UserPreferencesManager.getInstance().getMissionAuthToken("u1001").getX_AUTH_TOKEN(), false));
        Thread.sleep(5);
        // Queued later at the same rank, the keyword request runs after it.
        CommunicationLogic.getInstance().addRequestToPriorityQueue(RequestType.GET_RECOMMEND_KEYWORD, key, "device", "0");
        next(RequestEventGetRecommendKeyword.class);
        assertTrue(events.toString(), events.stream().noneMatch(RequestEventGetArData.class::isInstance));
    }

    private static class Recorder implements HamiDownloader.DownloaderListener {
        final CountDownLatch finished = new CountDownLatch(1);
        volatile boolean completed;
        volatile ErrorType error;

        @Override
        public void doDownloadCompleted(Downloader downloader) {
            completed = true;
        }

        @Override
        public void updatePercent(Downloader downloader, String urlStrId, int percentage, int total) {
        }

        @Override
        public void onError(Downloader downloader, ErrorType errorType, Exception e) {
            error = errorType;
        }

        @Override
        public void onDownloadFinish(Downloader downloader) {
            finished.countDown();
        }
    }

    private Recorder download(String bookId, File file) throws Exception {
        String url = DownloadLogic.getInstance().getBookDownloadUrl(bookId, 0, false, "n", "");
        Recorder recorder = new Recorder();
        HamiDownloader downloader = new HamiDownloader(bookId, url, file.getPath());
        downloader.setDownloaderListener(recorder);
        downloader.download();
        assertTrue(recorder.finished.await(20, TimeUnit.SECONDS));
        return recorder;
    }

    @Test
    public void anotherAccountsBookIsRefused() throws Exception {
        login("guest.reader@example.com", "river-77");
        Recorder refused = download("B001", new File(tmp.getRoot(), "refused.zip"));
        assertEquals(ErrorType.ERROR_ORDER_FAIL, refused.error);
        assertFalse(refused.completed);
    }
}

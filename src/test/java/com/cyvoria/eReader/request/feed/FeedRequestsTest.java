package com.cyvoria.eReader.request.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvoria.eReader.business.logic.CommunicationLogic;
import com.cyvoria.eReader.manager.communication.ApiURL;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetSingleBook;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventPostLoginDone;
import com.squareup.otto.Subscribe;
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
 * Runs the login, store and sync requests through CommunicationLogic against a local HTTP server
 * that ApiURL's host setting points at, and checks what the app posts from the parsed answers.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedRequestsTest {

    private HttpServer server;
    private String previousHost;
    /** Status and body the server answers per path. */
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    /** "METHOD uri body" of each request the server got. */
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();

    public class Events {
        @Subscribe
        public void onLoginDone(RequestEventPostLoginDone event) {
            events.add(event);
        }

        @Subscribe
        public void onSingleBook(RequestEventGetSingleBook event) {
            events.add(event);
        }
    }

    private final Events subscriber = new Events();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            Object[] answer = answers.getOrDefault(exchange.getRequestURI().getPath(), new Object[]{404, ""});
            byte[] bytes = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders((Integer) answer[0], bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        previousHost = System.getProperty(ApiURL.HOST_PROPERTY);
        System.setProperty(ApiURL.HOST_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        BusProvider.getInstance().register(subscriber);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        for (RequestType type : new RequestType[]{RequestType.REQUEST_RESULT_CODE, RequestType.GET_PUSH_LIST, RequestType.SESSION_KEY_2_OTP}) {
            manager.registerReceiver(receiver, new IntentFilter(type.toString()));
        }
    }

    @After
    public void tearDown() {
        BusProvider.getInstance().unregister(subscriber);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        if (previousHost == null) {
            System.clearProperty(ApiURL.HOST_PROPERTY);
        } else {
            System.setProperty(ApiURL.HOST_PROPERTY, previousHost);
        }
        server.stop(0);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent broadcast(String action, Object event) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action) && (event == null || event.equals(intent.getSerializableExtra(CommunicationLogic.EVENT)))) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void loginPostsTheAccountAndPostsTheServersAnswer() throws Exception {
        answers.put("/member/login", new Object[]{200,
                "{\"resultCode\":\"0\",\"sessionKey\":\"S9\",\"user_id\":\"u9\",\"account\":\"a@b\",\"tpa_id\":6}"});
        CommunicationLogic.getInstance().postFeedLogin("a@b", "pw");

        await(() -> !events.isEmpty());
        RequestEventPostLoginDone done = (RequestEventPostLoginDone) events.get(0);
        assertEquals(0, done.getRequestResultCode());
        assertEquals("S9", done.getSessionKey());
        assertEquals("u9", done.getUser_id());
        assertEquals(6, done.getTpa_id());
        assertTrue(received.get(0), received.get(0).startsWith("POST /member/login?"));
        assertTrue(received.get(0), received.get(0).endsWith("account=a%40b&password=pw"));

        // A session answer reaches the screen with its code, and no session key.
        events.clear();
        answers.put("/member/login", new Object[]{200, "{\"resultCode\":\"-1\"}"});
        CommunicationLogic.getInstance().postFeedLogin("a@b", "pw");
        await(() -> !events.isEmpty());
        done = (RequestEventPostLoginDone) events.get(0);
        assertEquals("-1", done.getResultCode());
        assertEquals(null, done.getSessionKey());
    }

    @Test
    public void singleBookPostsTheCallerTagTheIdsAndTheBookCount() throws Exception {
        answers.put("/api/v5/book", new Object[]{200,
                "{\"resultCode\":\"0\",\"book_lists\":[{\"book_id\":\"B1\",\"book_name\":\"One\",\"book_ISBN\":\"978\",\"format\":\"2\"}]}"});
        CommunicationLogic.getInstance().addRequestToPriorityQueue(RequestType.GET_SINGLE_BOOK_V5, "u1", "key1", "pushbuy", "B1", "0");

        await(() -> !events.isEmpty());
        RequestEventGetSingleBook event = (RequestEventGetSingleBook) events.get(0);
        assertEquals(RequestEventGetSingleBook.EventType.SUCCESS, event.type);
        assertEquals("pushbuy_B1_1", event.message);
        assertTrue(received.get(0), received.get(0).startsWith("GET /api/v5/book?sessionKey=key1&bookIds=B1&period=0&device="));

        // A parameter answer is a failure and not a lost session.
        events.clear();
        answers.put("/api/v5/book", new Object[]{200, "{\"resultCode\":\"-2\"}"});
        CommunicationLogic.getInstance().addRequestToPriorityQueue(RequestType.GET_SINGLE_BOOK_V5, "u1", "key1", "pushbuy", "B1", "0");
        await(() -> !events.isEmpty());
        assertEquals(RequestEventGetSingleBook.EventType.FAIL, ((RequestEventGetSingleBook) events.get(0)).type);
        assertEquals(null, broadcast("REQUEST_RESULT_CODE", null));
    }

    @Test
    public void pushListSyncStoresTheMessagesAndBroadcastsSuccess() throws Exception {
        answers.put("/api/push/list", new Object[]{200,
                "{\"resultCode\":\"0\",\"pushMessage\":[{\"id\":\"7\",\"title\":\"T\",\"content\":\"C\",\"push_time\":\"1700000000\",\"push_type\":\"1\",\"data\":\"http://x\"}]}"});
        CommunicationLogic.getInstance().addRequestToPriorityQueue(RequestType.GET_PUSH_LIST, "u1", "key1", "0");

        await(() -> broadcast("GET_PUSH_LIST", RequestEvent.GetPushList.END) != null);
        assertNotNull(broadcast("GET_PUSH_LIST", RequestEvent.GetPushList.SUCCEED));
        assertTrue(received.get(0), received.get(0).startsWith("GET /api/push/list?sessionKey=key1&device="));
    }

    /**
     * A 404 is reported as success with "No Data"; the OTP branch of the app's listener throws on
     * that result, and the request is not reported as failed after it succeeded.
     */
    @Test
    public void aListenerThrowingOnSuccessDoesNotFailTheSameRequest() throws Exception {
        CommunicationLogic.getInstance().addRequestToPriorityQueue(RequestType.SESSION_KEY_2_OTP, "key1");

        await(() -> broadcast("SESSION_KEY_2_OTP", RequestEvent.SessionKey2OTP.END) != null);
        assertNotNull(broadcast("SESSION_KEY_2_OTP", RequestEvent.SessionKey2OTP.END));
        assertEquals(null, broadcast("SESSION_KEY_2_OTP", RequestEvent.SessionKey2OTP.ERROR));
    }
}

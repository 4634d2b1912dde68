package com.cyvoria.eReader.manager.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvoria.eReader.business.logic.CommunicationLogic;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetBookList;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventSessionKey2OTP;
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
 * Sends the app's own Feed and PIS requests through CommunicationLogic to a local HTTP server
 * that ApiURL's host setting points at, and checks what reaches the bus and the broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {

    private HttpServer server;
    private String previousHost;
    /** Status and body the server answers per path. */
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    /** "METHOD uri Pis-Acct body" of each request the server got. */
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();

    public class Events {
        @Subscribe
        public void onBookList(RequestEventGetBookList event) {
            events.add(event);
        }

        @Subscribe
        public void onSessionKey2OTP(RequestEventSessionKey2OTP event) {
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
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Pis-Acct") + " " + body);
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
        for (RequestType type : new RequestType[]{RequestType.REQUEST_RESULT_CODE, RequestType.SESSION_KEY_2_OTP, RequestType.PIS_POST_USER_UPGRADE}) {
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
    public void feedBookListAnswered404IsReportedAsSuccessWithNoData() throws Exception {
        CommunicationLogic.getInstance().addRequestToPriorityQueue(RequestType.GET_BOOK_LIST_V5,
                "u1", "key1", "7", "c3", "", "0", "view1");

        await(() -> !events.isEmpty());
        RequestEventGetBookList event = (RequestEventGetBookList) events.get(0);
        assertEquals(RequestEventGetBookList.EventType.SUCCESS, event.type);
        assertEquals("No Data", event.viewId);
        String sent = received.get(0);
        assertTrue(sent, sent.startsWith("POST /api/v5/booklist?sessionKey=key1&pkg=7&category=c3&lastUpdate=0&startIndex=1"));
    }

    @Test
    public void feed403NamingTheSessionKeyBroadcastsSessionKeyFailure() throws Exception {
        answers.put("/api/otp", new Object[]{403, "{\"message\":\"sessionKey expired\"}"});
        long ticket = CommunicationLogic.getInstance().addRequestToPriorityQueue(RequestType.SESSION_KEY_2_OTP, "key2");

        await(() -> broadcast("SESSION_KEY_2_OTP", RequestEvent.SessionKey2OTP.END) != null);
        Intent failure = broadcast("REQUEST_RESULT_CODE", null);
        assertEquals("-1", failure.getStringExtra("result code"));
        assertEquals(ticket, failure.getLongExtra(CommunicationLogic.TICKET, 0));
        assertEquals(RequestEventSessionKey2OTP.EventType.FAIL, ((RequestEventSessionKey2OTP) events.get(0)).type);

        // Any other 403 is an ordinary failure.
        broadcasts.clear();
        answers.put("/api/otp", new Object[]{403, "{\"message\":\"forbidden\"}"});
        CommunicationLogic.getInstance().addRequestToPriorityQueue(RequestType.SESSION_KEY_2_OTP, "key2");
        await(() -> broadcast("SESSION_KEY_2_OTP", RequestEvent.SessionKey2OTP.END) != null);
        assertTrue(broadcast("SESSION_KEY_2_OTP", RequestEvent.SessionKey2OTP.ERROR) != null);
        assertNull(broadcast("REQUEST_RESULT_CODE", null));
    }

    @Test
    public void pisUserUpgradePostsTheOldAccountAndBroadcastsSuccess() throws Exception {
        answers.put("/pis/upgrade/", new Object[]{200, "{\"sheId\":\"she-9\"}"});
        long ticket = CommunicationLogic.getInstance().addRequestToPriorityQueue(RequestType.PIS_POST_USER_UPGRADE, "m1", "old@acct");

        await(() -> broadcast("PIS_POST_USER_UPGRADE", RequestEvent.PisPostUserUpgrade.END) != null);
        Intent success = broadcast("PIS_POST_USER_UPGRADE", RequestEvent.PisPostUserUpgrade.SUCCEED);
        assertEquals(ticket, success.getLongExtra(CommunicationLogic.TICKET, 0));
        assertEquals("POST /pis/upgrade/ m1 oldAccount=old%40acct", received.get(0));
    }
}

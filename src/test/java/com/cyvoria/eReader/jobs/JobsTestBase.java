package com.cyvoria.eReader.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.business.logic.CommunicationLogic;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.ApiURL;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventPostLoginDone;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;

/**
 * What the job tests share: the stand-in server of stubs/server with the app's host setting on
 * it, a login kept as the login screen keeps it, and the app's local broadcasts as they arrive.
 */
public abstract class JobsTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected StandInServer server;
    private String previousHost;
    private final List<RequestEventPostLoginDone> logins = new CopyOnWriteArrayList<>();
    protected final List<Intent> broadcasts = new CopyOnWriteArrayList<>();

    public class Events {
        @Subscribe
        public void onLogin(RequestEventPostLoginDone event) {
            logins.add(event);
        }
    }

    private final Events subscriber = new Events();
    /** When the test last made a MainActivityV5: 3 s later, on a thread of its own, it checks the account's package. */
    private long mainCreatedAt;
    private final Application.ActivityLifecycleCallbacks mainCreated = new Application.ActivityLifecycleCallbacks() {
        @Override public void onActivityCreated(Activity a, Bundle state) { if (a instanceof MainActivityV5) mainCreatedAt = System.currentTimeMillis(); }
        @Override public void onActivityStarted(Activity a) { }
        @Override public void onActivityResumed(Activity a) { }
        @Override public void onActivityPaused(Activity a) { }
        @Override public void onActivityStopped(Activity a) { }
        @Override public void onActivitySaveInstanceState(Activity a, Bundle state) { }
        @Override public void onActivityDestroyed(Activity a) { }
    };
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(new File("stubs/server/data"));
        previousHost = System.getProperty(ApiURL.HOST_PROPERTY);
        System.setProperty(ApiURL.HOST_PROPERTY, server.url());
        Context app = RuntimeEnvironment.getApplication();
        // A device lists the app's own process; CommunicationLogic looks for it after each request.
        ActivityManager.RunningAppProcessInfo own = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(own));
        BusProvider.getInstance().register(subscriber);
        ((Application) app).registerActivityLifecycleCallbacks(mainCreated);
    }

    @After
    public void stopServer() throws InterruptedException {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        BusProvider.getInstance().unregister(subscriber);
        if (previousHost == null) {
            System.clearProperty(ApiURL.HOST_PROPERTY);
        } else {
            System.setProperty(ApiURL.HOST_PROPERTY, previousHost);
        }
        UserPreferencesManager.getInstance().clearData();
        // That check shows its dialog from its own thread; signed out it shows none, and waited out it
        // can't reach the next test, whose start would run the dialog on this test's activity.
        long checked = mainCreatedAt + 3500 - System.currentTimeMillis();
        if (checked > 0) Thread.sleep(checked);
        server.stop();
    }

    /** Restarts the stand-in on a copy of its data (books included) whose store.json has one text replaced. */
    protected void restartServerWith(String text, String replacement) throws IOException {
        server.stop();
        File data = tmp.newFolder();
        File books = new File(data, "books");
        books.mkdir();
        for (File book : new File("stubs/server/data/books").listFiles()) {
            java.nio.file.Files.copy(book.toPath(), new File(books, book.getName()).toPath());
        }
        String store = new String(java.nio.file.Files.readAllBytes(new File("stubs/server/data/store.json").toPath()), StandardCharsets.UTF_8);
        java.nio.file.Files.write(new File(data, "store.json").toPath(), store.replace(text, replacement).getBytes(StandardCharsets.UTF_8));
        server = StandInServer.start(data);
        System.setProperty(ApiURL.HOST_PROPERTY, server.url());
    }

    /** Keeps the app's local broadcasts of these actions in broadcasts. */
    protected void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
    }

    protected static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in and keeps the session as the login screen does with a good answer. */
    protected void login(String account, String password) throws InterruptedException {
        CommunicationLogic.getInstance().postFeedLogin(account, password);
        await(() -> !logins.isEmpty());
        RequestEventPostLoginDone done = logins.remove(0);
        assertEquals("0", done.getResultCode());
        UserPreferencesManager.getInstance().saveData(done.getUser_id(), done.getSessionKey(), "", "",
                done.getAccount(), UserPreferencesManager.TPAID_SHE);
    }

    /** The view showing text, or containing it in its text. */
    protected static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The body of a GET, or "" when it fails. */
    protected static String read(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }
}

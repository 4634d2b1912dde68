package com.cyvoria.hami.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.cyvoria.eReader.LaunchApp;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.SplashActivity;
import com.cyvoria.eReader.activity.LoginActivity;
import com.cyvoria.eReader.activity.NetworkActivity;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.db.book.BookDB4;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.ApiURL;
import com.cyvoria.eReader.util.LocationUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import stubs.server.StandInServer;

/**
 * The launcher picks the next screen and closes: login for a signed-out user, the splash screen
 * for a signed-in one, the network screen when offline; and the whole start from it, through the
 * login pages and the splash screen, to the main screen against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class EntranceActivityTest {

    @After
    public void tearDown() {
        UserPreferencesManager.getInstance().clearData();
    }

    private String nextScreen() {
        EntranceActivity activity = Robolectric.buildActivity(EntranceActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void anAccountWithoutSessionIsClearedAndGoesToLogin() {
        UserPreferencesManager.getInstance().saveData("member1", "", "", "", "m1@example.com", 1);
        assertEquals(LoginActivity.class.getName(), nextScreen());
        assertTrue(SystemManager.getInstance().getCurrentUser().equalsIgnoreCase("guest"));
    }

    @Test
    public void signedInUserGoesToSplash() {
        UserPreferencesManager.getInstance().saveData("member1", "session1", "", "", "m1@example.com", 1);
        assertEquals(SplashActivity.class.getName(), nextScreen());
    }

    @Test
    public void offlineGoesToTheNetworkScreen() {
        UserPreferencesManager.getInstance().saveData("member1", "session1", "", "", "m1@example.com", 1);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(NetworkActivity.class.getName(), nextScreen());
    }

    @Test
    public void signingInReachesTheMainScreenWithTheAccountsBookList() throws Exception {
        StandInServer server = StandInServer.start(LaunchApp.DATA);
        System.setProperty(ApiURL.HOST_PROPERTY, server.url());
        try {
            JsonObject account = LaunchApp.account();
            Set<String> shelf = new HashSet<>();
            for (JsonElement book : account.getAsJsonArray("shelf")) {
                shelf.add(book.getAsJsonObject().get("book_id").getAsString());
            }
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity top = new LaunchApp().run(launch, a -> a instanceof MainActivityV5 && storedBookIds().containsAll(shelf), 60000);

            assertTrue(top instanceof MainActivityV5);
            assertTrue(PersonalLogic.getInstance().isLogin());
            assertEquals(account.get("user_id").getAsString(), SystemManager.getInstance().getCurrentUser());
            assertTrue(storedBookIds().containsAll(shelf));
        } finally {
            System.clearProperty(ApiURL.HOST_PROPERTY);
            server.stop();
        }
    }

    /** The ids of the signed-in user's cloud book list as stored. */
    private static Set<String> storedBookIds() {
        Set<String> ids = new HashSet<>();
        try (Cursor c = BookDB4.getDatabase(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(
                "SELECT bookId FROM CloudBookList WHERE userId = ?", new String[]{SystemManager.getInstance().getCurrentUser()})) {
            while (c.moveToNext()) ids.add(c.getString(0));
        }
        return ids;
    }

    @Test
    public void theNetworkScreenKeepsOneWifiCallbackOnlyWhileResumed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<NetworkActivity> controller = Robolectric.buildActivity(NetworkActivity.class).setup();
        ConnectivityManager cm = controller.get().getSystemService(ConnectivityManager.class);
        controller.get().onRequestPermissionsResult(LocationUtil.REQUESTCODE_ASK_PERMISSION_LOCATION_SHOW_SSID,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        controller.pause().resume();
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        controller.pause();
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void aLostWifiNetworkShowsOnTheNetworkScreenFromTheConnectivityThread() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        NetworkActivity activity = Robolectric.buildActivity(NetworkActivity.class).setup().get();
        ConnectivityManager.NetworkCallback callback =
                shadowOf(activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().iterator().next();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread connectivityThread = new Thread(() -> {
            try {
                callback.onLost(null);
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        connectivityThread.start();
        connectivityThread.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(failure.get());
        assertEquals("not connect", ((TextView) activity.findViewById(R.id.tv_ssid)).getText().toString());
    }
}

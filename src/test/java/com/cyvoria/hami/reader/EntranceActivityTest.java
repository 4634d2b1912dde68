package com.cyvoria.hami.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.cyvoria.eReader.SplashActivity;
import com.cyvoria.eReader.activity.LoginActivity;
import com.cyvoria.eReader.activity.NetworkActivity;
import com.cyvoria.eReader.manager.UserPreferencesManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The launcher picks the next screen and closes: login for a signed-out user, the splash screen
 * for a signed-in one, the network screen when offline.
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
    public void signedOutUserGoesToLogin() {
        UserPreferencesManager.getInstance().clearData();
        assertEquals(LoginActivity.class.getName(), nextScreen());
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
}

package com.cyvoria.eReader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.cyvoria.eReader.SplashActivity;
import com.cyvoria.eReader.manager.UserPreferencesManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The launch's sign-in step opens the login pages, and once they close with the user signed in
 * it goes on to the splash screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @After
    public void tearDown() {
        UserPreferencesManager.getInstance().clearData();
    }

    @Test
    public void opensTheLoginPagesThenGoesOnOnceSignedIn() {
        UserPreferencesManager.getInstance().clearData();
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals(WebLoginActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());

        controller.pause();
        UserPreferencesManager.getInstance().saveData("member1", "session1", "", "", "m1@example.com", 1);
        controller.resume();

        assertEquals(SplashActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }
}

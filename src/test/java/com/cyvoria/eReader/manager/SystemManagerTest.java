package com.cyvoria.eReader.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.cyvoria.eReader.activity.ExchangeOTPActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemManagerTest {

    private final SystemManager sm = SystemManager.getInstance();

    @After
    public void tearDown() {
        UserPreferencesManager.getInstance().clearData();
    }

    @Test
    public void currentUserIsTheSignedInAccountElseGuest() {
        UserPreferencesManager.getInstance().clearData();
        assertEquals(UserPreferencesManager.SESSION_GUEST, sm.getCurrentUser());

        UserPreferencesManager.getInstance().saveData("member1", "session1", "", "", "m1@example.com", 1);
        assertEquals("member1", sm.getCurrentUser());
        assertEquals("m1@example.com", sm.getCurrentUserEmail());
        assertEquals("1", sm.getCurrentUserTPA());
    }

    /** Signed in, the store is reached through the OTP exchange; the OTP and utm then go on the link. */
    @Test
    public void storeTripHandsTheSessionOnThroughAnOtp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UserPreferencesManager.getInstance().saveData("member1", "session1", "", "", "m1@example.com", 1);

        sm.gotoBookStore(activity, "https://www.bookstore.example/Book/index/b1", "&utm_source=app");
        Intent exchange = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExchangeOTPActivity.class.getName(), exchange.getComponent().getClassName());

        sm.gotoBookStore(activity, "otp42", exchange.getStringExtra("bookStoreAddress"), exchange.getStringExtra("utmStr"));
        assertEquals("https://www.bookstore.example/Book/index/b1?OTP=otp42&utm_source=app",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}

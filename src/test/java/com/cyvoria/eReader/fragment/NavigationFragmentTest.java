package com.cyvoria.eReader.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.NavigationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The first-run tour: NavigationActivity shows the guide page, and its close button ends the
 * tour with RESULT_OK, which SplashActivity takes as "go on into the app".
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationFragmentTest {

    @Test
    public void closeButtonEndsTheTourWithResultOk() {
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        activity.findViewById(R.id.btnClose).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}

package com.cyvoria.eReader.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.NavigationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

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

    @Test
    public void closeButtonStillEndsTheTourWhenTheProcessIsRecreated() throws Exception {
        // A new process counts generated view ids from the start again, so the guide's pager gets
        // its old id back and the pager hands out the pages the system saved and re-created.
        Field counter = View.class.getDeclaredField("sNextGeneratedId");
        counter.setAccessible(true);
        AtomicInteger ids = (AtomicInteger) counter.get(null);
        int first = ids.get();
        ActivityController<NavigationActivity> controller = Robolectric.buildActivity(NavigationActivity.class).setup();
        ShadowLooper.idleMainLooper();
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();

        ids.set(first);
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class).setup(state).get();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.btnClose).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}

package com.cyvoria.eReader.fragment.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import androidx.fragment.app.FragmentActivity;

import com.cyvoria.eReader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The tip dialog tells its callback once it closes (the password pages go back then), and a
 * cancelable loading dialog tells its listener when the user cancels it (the login page leaves).
 */
@RunWith(RobolectricTestRunner.class)
public class DialogFragmentsTest {

    private final int[] calls = new int[1];

    @Test
    public void tapOnTipClosesItAndRunsTheCallback() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TipsDialogFragmentV5 tip = TipsDialogFragmentV5.newInstance(R.style.KollectDialog, () -> calls[0]++);
        tip.setMsg("done");
        tip.show(activity.getSupportFragmentManager(), "");
        ShadowLooper.idleMainLooper();

        tip.getView().performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(1, calls[0]);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(""));
    }

    @Test
    public void cancellingTheLoadingDialogTellsTheListener() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ProgressDialogFragment progress = new ProgressDialogFragment(true);
        progress.setListener(() -> calls[0]++);
        progress.show(activity.getSupportFragmentManager(), "loading");
        ShadowLooper.idleMainLooper();

        progress.getDialog().cancel();
        ShadowLooper.idleMainLooper();

        assertEquals(1, calls[0]);
    }
}

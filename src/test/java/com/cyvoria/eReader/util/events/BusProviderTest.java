package com.cyvoria.eReader.util.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyDismissAllDialogFragmentEvent;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionPoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Events reach the app's own subscribers through the shared bus. */
@RunWith(RobolectricTestRunner.class)
public class BusProviderTest {

    /**
     * A failed mission-points request, posted from a worker thread as the request listener does,
     * makes the main screen clear the stored points of a user who is not logged in.
     */
    @Test
    public void requestEventFromWorkerThreadReachesMainActivity() throws Exception {
        MainActivityV5 activity = Robolectric.buildActivity(MainActivityV5.class).get();
        String userId = SystemManager.getInstance().getCurrentUser();
        UserPreferencesManager.getInstance().setMissionPoints(userId, 7);

        BusProvider.getInstance().register(activity);
        try {
            Thread worker = new Thread(() -> BusProvider.getInstance().post(
                    new RequestEventGetMissionPoints(RequestEventGetMissionPoints.EventType.FAIL)));
            worker.start();
            worker.join();
        } finally {
            BusProvider.getInstance().unregister(activity);
        }

        assertEquals(0, UserPreferencesManager.getInstance().getMissionPoints(userId));
    }

    /** The main screen's "dismiss all dialogs" event closes an open dialog. */
    @Test
    public void actionEventDismissesOpenDialog() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FragmentManager fm = host.getSupportFragmentManager();
        KollectDialogFragment dialog = KollectDialogFragment.newInstance(2, R.style.KollectDialog);
        dialog.setTitle("title");
        dialog.show(fm, "KollectDialogFragment");
        fm.executePendingTransactions();
        assertTrue(dialog.isAdded());

        BusProvider.getInstance().post(new NotifyDismissAllDialogFragmentEvent());
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(fm.findFragmentByTag("KollectDialogFragment"));
    }
}

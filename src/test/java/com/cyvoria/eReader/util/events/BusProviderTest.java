package com.cyvoria.eReader.util.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.SearchActivity;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.server.data.ServerRecommendKeyword;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyDismissAllDialogFragmentEvent;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetRecommendKeyword;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/** Events reach the app's own subscribers through the shared bus. */
@RunWith(RobolectricTestRunner.class)
public class BusProviderTest {

    /**
     * A keyword sync's success, posted from the request's worker thread, reaches the search page
     * on the main thread, where it reloads the keyword cloud.
     */
    @Test
    public void requestEventFromWorkerThreadReachesTheSearchPageOnTheMainThread() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("SearchKeyword", "");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        SyncDataLogic.getInstance().parseSearchKeywords(
                new Gson().fromJson("{\"resultCode\":\"0\",\"books\":[\"garden\"]}", ServerRecommendKeyword.class), "u1");

        AtomicReference<RuntimeException> thrown = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            try {
                BusProvider.getInstance().post(new RequestEventGetRecommendKeyword(RequestEventGetRecommendKeyword.EventType.SUCCESS));
            } catch (RuntimeException e) {
                thrown.set(e);
            }
        });
        worker.start();
        worker.join();
        assertNull(thrown.get());

        ViewGroup cloud = search.findViewById(R.id.search_fl);
        for (int i = 0; i < 200 && cloud.getChildCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("garden", ((TextView) cloud.getChildAt(0)).getText().toString());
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

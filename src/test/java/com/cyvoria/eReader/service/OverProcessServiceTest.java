package com.cyvoria.eReader.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.cyvoria.eReader.util.events.BusProvider;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * A reader in its own process asks the main process, through the bound service, to open a
 * recommended article; the request arrives on the bus.
 */
@RunWith(RobolectricTestRunner.class)
public class OverProcessServiceTest {
    private final List<OverProcessServiceNotify> received = new ArrayList<>();

    @Subscribe
    public void onNotify(OverProcessServiceNotify notify) {
        received.add(notify);
    }

    @Test
    public void readerRequestArrivesOnBus() throws Exception {
        BusProvider.getInstance().register(this);
        try {
            OverProcessService service = Robolectric.buildService(OverProcessService.class).create().get();
            Messenger messenger = new Messenger(service.onBind(new Intent()));
            Message msg = Message.obtain();
            Bundle data = new Bundle();
            data.putString("OverProcessType", OverProcessService.OverProcessType.OPEN_RECOMMEND_ARTICLE.name());
            data.putString("ArticleId", "B1_3");
            data.putString("BookId", "B1");
            data.putString("UserId", "u1");
            data.putInt("ArticleType", 5);
            msg.setData(data);
            messenger.send(msg);
            Message unknown = Message.obtain();
            Bundle other = new Bundle();
            other.putString("OverProcessType", "NO_SUCH_REQUEST");
            unknown.setData(other);
            messenger.send(unknown);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            BusProvider.getInstance().unregister(this);
        }
        assertEquals(1, received.size());
        OverProcessServiceNotify notify = received.get(0);
        assertEquals(OverProcessService.OverProcessType.OPEN_RECOMMEND_ARTICLE, notify.processType);
        assertEquals("B1_3", notify.articleId);
        assertEquals("B1", notify.bookId);
        assertEquals("u1", notify.userId);
        assertEquals(5, notify.articleType);
    }
}

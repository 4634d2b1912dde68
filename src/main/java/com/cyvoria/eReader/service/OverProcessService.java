package com.cyvoria.eReader.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.events.BusProvider;

/**
 * Bound service of the main process that readers running in their own process send requests to
 * through a Messenger (for example opening a recommended article after the reader closes). Each
 * message's data becomes an OverProcessServiceNotify posted on the main process's bus.
 */
public class OverProcessService extends Service {
    private static final String TAG = "OverProcessService";

    public enum OverProcessType {
        OPEN_RECOMMEND_ARTICLE
    }

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            String type = data.getString("OverProcessType");
            if (type == null) {
                return;
            }
            OverProcessServiceNotify notify = new OverProcessServiceNotify();
            try {
                notify.processType = OverProcessType.valueOf(type);
            } catch (IllegalArgumentException e) {
                LogUtil.e(TAG, "unknown request " + type);
                return;
            }
            notify.processId = data.getString("ProcessID");
            notify.articleId = data.getString("ArticleId");
            notify.bookId = data.getString("BookId");
            notify.userId = data.getString("UserId");
            notify.articleType = data.getInt("ArticleType", -1);
            BusProvider.getInstance().post(notify);
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
}

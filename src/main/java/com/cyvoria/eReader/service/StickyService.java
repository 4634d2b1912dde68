package com.cyvoria.eReader.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cyvoria.eReader.business.logic.HamiBookTaskLogic;
import com.cyvoria.eReader.util.LogUtil;

/**
 * Started service that stays while the app runs, so that when the user swipes the app away from
 * the recent tasks the running download tasks are stopped, as on a normal exit.
 */
public class StickyService extends Service {
    private static final String TAG = "StickyService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        LogUtil.i(TAG, "task removed, stop all tasks");
        HamiBookTaskLogic.getInstance().stopAllTask();
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

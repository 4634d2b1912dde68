package com.cyvoria.eReader.manager.communication;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service of the app's background work; MainActivityV5 stops it when the app exits. The code
 * starts no work in it, so it holds none.
 */
public class BackgroundService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

package com.cyvoria.eReader;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.cyvoria.eReader.manager.SystemManager;

/**
 * Watches the media store for new images while the main screen is up (MainActivityV5 unregisters
 * it in onDestroy).
 */
public class ScreenshotObserver extends ContentObserver {

    public ScreenshotObserver(Handler handler, Context context) {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        SystemManager.dbgLog("ScreenshotObserver", "media changed: " + uri);
    }
}

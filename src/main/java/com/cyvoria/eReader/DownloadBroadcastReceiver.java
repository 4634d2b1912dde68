package com.cyvoria.eReader;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyvoria.eReader.manager.SystemManager;

/**
 * Hears the system DownloadManager finish a download while the main screen is up
 * (MainActivityV5 registers it).
 */
public class DownloadBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            SystemManager.dbgLog("DownloadBroadcastReceiver", "download complete: " + id);
        }
    }
}

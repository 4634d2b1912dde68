package com.cyvoria.eReader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.LogUtil;

/**
 * Debug memory monitor the main screen starts in onStart and stops when it goes: while running it
 * logs the heap in use once a minute. Only while debug messages are on (SystemManager.DBG_MSG); otherwise getInstance gives null.
 */
public class MemoryLog {
    private static final String LOGTAG = "MemoryLog";
    private static final long PERIOD_MS = 60 * 1000;
    private static MemoryLog sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mLogTask = new Runnable() {
        @Override
        public void run() {
            Runtime rt = Runtime.getRuntime();
            LogUtil.d(LOGTAG, "heap used " + (rt.totalMemory() - rt.freeMemory()) / 1024 + " KB of " + rt.maxMemory() / 1024 + " KB");
            mHandler.postDelayed(this, PERIOD_MS);
        }
    };

    public static synchronized MemoryLog getInstance(Context context) {
        if (!SystemManager.DBG_MSG) {
            return null;
        }
        if (sInstance == null) {
            sInstance = new MemoryLog();
        }
        return sInstance;
    }

    public void start() {
        mHandler.removeCallbacks(mLogTask);
        mHandler.post(mLogTask);
    }

    public void stopMonitorLog() {
        mHandler.removeCallbacks(mLogTask);
    }
}

package com.cyvoria.eReader.util;

import android.os.SystemClock;

/**
 * A flag lock that releases itself: once locked it reads as locked until unlock() or until the
 * given time has passed.
 */
public class BooleanAutoReleaseLock {

    private final long mReleaseAfterMs;
    private long mLockedAt = -1;

    public BooleanAutoReleaseLock(long releaseAfterMs) {
        mReleaseAfterMs = releaseAfterMs;
    }

    public synchronized void lock() {
        mLockedAt = SystemClock.elapsedRealtime();
    }

    public synchronized void unlock() {
        mLockedAt = -1;
    }

    public synchronized boolean isLocked() {
        return mLockedAt >= 0 && SystemClock.elapsedRealtime() - mLockedAt < mReleaseAfterMs;
    }
}

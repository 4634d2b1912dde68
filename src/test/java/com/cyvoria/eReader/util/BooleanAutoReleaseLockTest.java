package com.cyvoria.eReader.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * The home page's API lock holds until unlocked, and frees itself after its time.
 */
@RunWith(RobolectricTestRunner.class)
public class BooleanAutoReleaseLockTest {

    @Test
    public void lockHoldsUntilUnlockedOrTimedOut() {
        BooleanAutoReleaseLock lock = new BooleanAutoReleaseLock(5000);
        assertFalse(lock.isLocked());

        lock.lock();
        ShadowSystemClock.advanceBy(Duration.ofMillis(4999));
        assertTrue(lock.isLocked());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        assertFalse(lock.isLocked());

        lock.lock();
        lock.unlock();
        assertFalse(lock.isLocked());
    }
}

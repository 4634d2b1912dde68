package com.cyvoria.eReader.util.events;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Holds the one Otto bus that screens and logic share. Requests and downloads post from their own
 * threads; a post made off the main thread is delivered on the main looper, so subscribers may
 * touch views, loaders and fragments. A post made on the main thread is delivered at once.
 */
public final class BusProvider {

    private static final Bus BUS = new Bus(ThreadEnforcer.ANY) {
        @Override
        public void post(Object event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                new Handler(Looper.getMainLooper()).post(() -> super.post(event));
            }
        }
    };

    private BusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }
}

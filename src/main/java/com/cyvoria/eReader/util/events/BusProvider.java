package com.cyvoria.eReader.util.events;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Holds the one Otto bus that screens and logic share. Requests and downloads post from their own
 * threads, so the bus accepts posts from any thread and delivers them on the posting thread;
 * subscribers move their view work to the main thread themselves.
 */
public final class BusProvider {

    private static final Bus BUS = new Bus(ThreadEnforcer.ANY);

    private BusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }
}

/*
 * Stand-in for QueueItem of the private zk.android queue library, which no registry serves.
 * Written from its callers: a unit of work with a priority (smaller runs first) that a
 * PriorityQueueManager runs on its worker thread and can stop.
 */
package zk.android.queue;

import android.util.Log;

public abstract class QueueItem implements Runnable {

    /** When true, exceptions thrown by execute() are logged. */
    public static boolean DEBUG = false;

    private volatile long mPriority;

    public QueueItem(long priority) {
        mPriority = priority;
    }

    public long getPriority() {
        return mPriority;
    }

    public void setPriority(long priority) {
        mPriority = priority;
    }

    /** The work itself, run on the queue's worker thread. */
    protected abstract void execute() throws Exception;

    /** Asks a running item to stop; the default does nothing. */
    protected void stopQueueItem() throws Exception {
    }

    @Override
    public void run() {
        try {
            execute();
        } catch (Exception e) {
            if (DEBUG) Log.d(getClass().getSimpleName(), "execute failed", e);
        }
    }
}

/*
 * Stand-in for PriorityQueueManager of the private zk.android queue library, which no registry
 * serves. Written from its callers: items run one at a time on a background thread, the smallest
 * priority first and, among equal priorities, in the order they were added. An item that throws
 * is logged and the next one runs.
 */
package zk.android.queue;

import java.util.ArrayList;
import java.util.List;

public class PriorityQueueManager {

    /** Waiting items, kept in the order they will run. Guarded by this. */
    protected final List<QueueItem> mItems = new ArrayList<>();
    /** The item being run, or null. Guarded by this. */
    protected QueueItem mRunning;
    private Thread mWorker;

    public synchronized void addQueueItem(QueueItem item) {
        int i = 0;
        while (i < mItems.size() && mItems.get(i).getPriority() <= item.getPriority()) {
            i++;
        }
        mItems.add(i, item);
        if (mWorker == null) {
            mWorker = new Thread(this::work, getClass().getSimpleName());
            mWorker.setDaemon(true);
            mWorker.start();
        }
    }

    /** Drops every waiting item and stops the running one. */
    public void stopAllItems() {
        QueueItem running;
        synchronized (this) {
            mItems.clear();
            running = mRunning;
        }
        if (running != null) {
            try {
                running.stopQueueItem();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void work() {
        while (true) {
            QueueItem item;
            synchronized (this) {
                mRunning = null;
                if (mItems.isEmpty()) {
                    mWorker = null;
                    return;
                }
                item = mItems.remove(0);
                mRunning = item;
            }
            try {
                item.run();
            } catch (RuntimeException e) {
                // One item's failure must not stop the worker and strand the items behind it.
                e.printStackTrace();
            }
        }
    }
}

/*
 * Stand-in for RequestManager of the private zk.android networking library, which no registry
 * serves. Written from its callers: requests run one at a time off the main thread, the smallest
 * priority first; a request can be removed by id, which also stops it when it is running.
 */
package zk.android.networking;

import zk.android.queue.PriorityQueueManager;
import zk.android.queue.QueueItem;

public class RequestManager extends PriorityQueueManager {

    public void addRequest(Request request, long priority) {
        request.setPriority(priority);
        addQueueItem(request);
    }

    public void removeRequest(long id) {
        QueueItem running;
        synchronized (this) {
            mItems.removeIf(item -> ((Request) item).getId() == id);
            running = mRunning;
        }
        if (running != null && ((Request) running).getId() == id) {
            ((Request) running).stopRequest();
        }
    }

    public void stopRequests() {
        stopAllItems();
    }

    /** The number of requests waiting; the running one is not counted. */
    public synchronized int getQueueSize() {
        return mItems.size();
    }
}

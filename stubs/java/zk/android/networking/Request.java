/*
 * Stand-in for Request of the private zk.android networking library, which no registry serves.
 * Written from its callers: a queue item with an id, whose run() tells its RequestListener
 * onStart, then onSuccess or onFail with the real result or error, then onEnd: one outcome a run.
 * A stopped request reports neither success nor failure.
 */
package zk.android.networking;

import java.util.concurrent.atomic.AtomicLong;

import zk.android.queue.QueueItem;

public abstract class Request extends QueueItem {

    public interface RequestListener {
        void onStart(Request request);

        void onSuccess(Request request, Object result);

        void onFail(Request request, RequestError error);

        void onEnd(Request request);
    }

    private static final AtomicLong sLastId = new AtomicLong(System.currentTimeMillis());

    private final long mId;
    private volatile RequestListener mListener;
    private RequestError mRequestError;
    protected volatile boolean isStop = false;

    /**
     * A unique id on every call; with unique false, the same id for every request of the class.
     */
    public static long generateRequestId(Class<?> requestClass, boolean unique) {
        return unique ? sLastId.incrementAndGet() : requestClass.getName().hashCode() & 0x7fffffffL;
    }

    protected Request(long id) {
        super(0);
        mId = id;
    }

    public long getId() {
        return mId;
    }

    public void setRequestListener(RequestListener listener) {
        mListener = listener;
    }

    /** The error last reported through onFail, or null. */
    public RequestError getRequestError() {
        return mRequestError;
    }

    /** A listener that throws here is logged; the request stays successful, never failed as well. */
    protected void onSuccess(Object result) {
        RequestListener listener = mListener;
        if (isStop || listener == null) return;
        try {
            listener.onSuccess(this, result);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    protected void onFail(RequestError error) {
        mRequestError = error;
        RequestListener listener = mListener;
        if (!isStop && listener != null) listener.onFail(this, error);
    }

    public void stopRequest() {
        isStop = true;
    }

    @Override
    protected void stopQueueItem() throws Exception {
        stopRequest();
    }

    public void destroy() {
        stopRequest();
        mListener = null;
    }

    @Override
    public void run() {
        RequestListener listener = mListener;
        if (listener != null) listener.onStart(this);
        try {
            execute();
        } catch (Exception e) {
            e.printStackTrace();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, 0, e.toString()));
        } finally {
            listener = mListener;
            if (listener != null) listener.onEnd(this);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + mId + ", priority=" + getPriority() + "]";
    }
}

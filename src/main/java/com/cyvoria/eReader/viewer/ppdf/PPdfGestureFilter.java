/*
 * Turns raw touch events into reader gestures and reports them through GestureListener: single and
 * double taps, drags, two-finger scaling, swipes and a timed long press. onTouchEvent first passes
 * every event to filterLongPress, which schedules a one-second check on a single-thread executor
 * and cancels it on up, cancel or a second pointer. It then sends one-pointer events to a
 * GestureDetector and two-pointer events to a ScaleGestureDetector. The isDrag and isScale flags
 * and their timestamps are written by both detectors' callbacks and read on the executor thread,
 * so taps, long presses and drags are held back right after a drag or scale. Swipe thresholds are
 * scaled to the display measured in the constructor.
 */
package com.cyvoria.eReader.viewer.ppdf;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.WindowManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PPdfGestureFilter {

    public static final String TAG = "PPdfGestureFilter";
    /**
     * When false, the Log helper writes nothing to logcat.
     */
    private static boolean DEBUG = false;

    private GestureDetector gesture_detector;
    private ScaleGestureDetector scale_detector;
    private Context context;

    /**
     * Backing queue of the single-thread executor; it is also handed to each replacement executor,
     * so clearing it drops long-press checks that have not started yet.
     */
    private LinkedBlockingQueue<Runnable> queue;
    private ExecutorService executor;
    /**
     * Milliseconds the long-press task sleeps before it compares the down position with the latest
     * finger position.
     */
    private static final int LongPressLimit = 1000;
    /**
     * The constructor sets this to 6 dp, for example 18 px at density 3.0; it is static, so the
     * last constructed filter sets it for all instances.
     */
    private static int mLongPressDistance = 6;
    /**
     * Latest single-finger position, or -1 when no single finger is down; volatile because the
     * long-press thread reads it.
     */
    private volatile float x_point = -1, y_point = -1;

    /**
     * Minimum travel for a swipe; the constructor sets these to a fifth of the screen width and a
     * tenth of its height, e.g. 216 and 192 px on 1080x1920.
     */
    private static int mXDistance = 250;
    private static int mYDistance = 250;
    /**
     * Used both as the minimum fling speed in pixels per second for a swipe and as the
     * milliseconds after the last scroll during which notDrag stays false.
     */
    private static final int mVelocity = 800;

    private Handler mHandler;

    /**
     * Start of the current drag; the dx and dy passed to onDragEnd are measured from here.
     */
    private PointF startDrag_Point;
    private MotionEvent startDrag_Event;
    private volatile boolean isDrag = false;
    private volatile long dragStartTime;
    private volatile boolean isScale = false;
    private volatile long scaleStartTime;
    /**
     * Time of the last horizontal swipe, used by onFling to drop a repeat fling within 100 ms
     * while scaling.
     */
    private long flipStartTime;

    private float oldDist;
    private float newDist;
    private PointF mid = new PointF();

    private GestureListener mListener;

    /**
     * If onTouch returns true the event is consumed before the detectors see it, but only after
     * long-press tracking and three-pointer handling have run.
     */
    public interface GestureListener {
        public void onScaleBegin(float x, float y);

        public void onScale(float x, float y, float s);

        public void onScaleEnd(float x, float y, float s);

        public void onDoubleTap(MotionEvent e);

        public void onSingleTap(MotionEvent e);

        public void onLongPress(MotionEvent e);

        public void onDragBegin(MotionEvent e);

        public void onDrag(MotionEvent e1, MotionEvent e2, float dx, float dy);

        public void onDragEnd(MotionEvent e, float dx, float dy);

        public void onSwipe(GestureType direction);

        public boolean onTouch(MotionEvent e);
    }

    /**
     * Named by the finger's travel: SWIPE_LEFT when x decreases from the down event to the up
     * event, SWIPE_UP when y decreases.
     */
    public enum GestureType {
        SWIPE_UP,
        SWIPE_DOWN,
        SWIPE_LEFT,
        SWIPE_RIGHT
    }

    protected float leftTouchBound;
    protected float rightTouchBound;

    public void setTouchRect(RectF rectF) {
    }

    /**
     * The gesture_listener and scale_listener field initializers run before this body, so both
     * detectors get non-null listeners.
     */
    public PPdfGestureFilter(Context context, GestureListener listener) {
        this.context = context;
        gesture_detector = new GestureDetector(context, gesture_listener);
        scale_detector = new ScaleGestureDetector(context, scale_listener);

        mListener = listener;
        startDrag_Point = new PointF();

        queue = new LinkedBlockingQueue<Runnable>();

        // One core and one maximum thread, so long-press checks run one at a time in arrival
        // order.
        executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, queue);
        // Long-press results are posted through this handler so onLongPress runs on the main
        // thread, not the executor thread.
        mHandler = new Handler(Looper.getMainLooper());
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        mXDistance = dm.widthPixels / 5;
        mYDistance = dm.heightPixels / 10;
        mLongPressDistance = (int) (6 * dm.density);
    }

    /**
     * Returns true when the event is consumed, including when a detector throws.
     */
    public boolean onTouchEvent(final MotionEvent event) {
        // Runs before everything else so every event, even one the listener consumes, updates the
        // long-press position and can cancel the check.
        filterLongPress(event);

        // Three or more fingers end any drag and drop the scale detector, so it starts fresh once
        // fewer fingers remain; the event is consumed.
        if (event.getPointerCount() > 2) {

            if (isDrag) {
                isDrag = false;

                if (mListener != null) {
                    float dx = event.getX() - startDrag_Point.x;
                    float dy = event.getY() - startDrag_Point.y;
                    Log(TAG, "onDragEnd dx=" + dx + ", dy=" + dy);
                    mListener.onDragEnd(event, dx, dy);
                }
            }

            scale_detector = null;
            isScale = false;
            return true;
        }

        boolean flag = mListener.onTouch(event);
        if (flag) {
            return flag;
        }

        // Rebuilds the scale detector after a three-finger touch has dropped it.
        if (scale_detector == null) {
            scale_detector = new ScaleGestureDetector(context, scale_listener);
        }

        // A second finger ends any drag, using the primary pointer's travel from startDrag_Point.
        if (event.getPointerCount() == 2) {

            if (isDrag) {
                isDrag = false;
                if (mListener != null) {
                    float dx = event.getX() - startDrag_Point.x;
                    float dy = event.getY() - startDrag_Point.y;
                    Log(TAG, "onDragEnd dx=" + dx + ", dy=" + dy);
                    mListener.onDragEnd(event, dx, dy);
                }
            }

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_POINTER_DOWN: {
                    oldDist = spacing(event);
                    // Fingers less than 20 px apart are too close for a usable midpoint.
                    if (oldDist > 20f) {
                        midPoint(mid, event);
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    newDist = spacing(event);
                    // While the fingers are closer than 20 px the move is consumed without
                    // reaching the scale detector, and isScale is not refreshed.
                    if (newDist < 20f) {

                        return true;
                    }
                    break;
                }
                default:
                    break;
            }

            // Marking every two-finger event as scaling keeps notScale false until 100 ms after
            // the last one.
            isScale = true;
            scaleStartTime = System.currentTimeMillis();
        } else {
            isScale = false;

            // A single finger lifting or a cancel ends the drag; dx and dy are the total travel
            // from the drag start, e.g. start (100,200) and up at (160,180) give dx=60, dy=-20.
            if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (isDrag) {
                    isDrag = false;
                    if (mListener != null) {
                        float dx = event.getX() - startDrag_Point.x;
                        float dy = event.getY() - startDrag_Point.y;
                        Log(TAG, "onDragEnd dx=" + dx + ", dy=" + dy);
                        mListener.onDragEnd(event, dx, dy);
                    }
                }
            }
        }

        // Exceptions thrown by either detector are swallowed and the event counts as consumed.
        try {
            return (event.getPointerCount() == 1 ? gesture_detector.onTouchEvent(event)
                    : scale_detector.onTouchEvent(event));
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Keeps x_point and y_point current and controls the pending long-press task; a task that is
     * already sleeping stays cancelled through the -1 position rather than the cleared queue.
     */
    private void filterLongPress(MotionEvent e) {
        if (e.getPointerCount() >= 2) {
            x_point = -1;
            y_point = -1;
            queue.clear();
            return;
        }

        switch (e.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                Log(TAG, "onLongPress ACTION_DOWN");
                x_point = e.getX();
                y_point = e.getY();
                // The copy is used because the framework may reuse the original event after
                // dispatch; the copy is what onLongPress receives.
                final MotionEvent e1 = MotionEvent.obtain(e);

                // Fires a long press if the finger stayed put for LongPressLimit ms
                executor.execute(new Runnable() {
                    public void run() {
                        try {
                            // shutdownNow on a later up or cancel interrupts this sleep; the
                            // InterruptedException lands in the empty catch below, so the check
                            // ends without firing.
                            Thread.sleep(LongPressLimit);

                            // Example: down at (100,100) and latest move at (110,104) give dx=10
                            // and dy=4, within an 18 px limit at density 3.0.
                            float dx = Math.abs(x_point - e1.getX());
                            float dy = Math.abs(y_point - e1.getY());

                            Log(TAG, "onLongPress queue=" + queue.size() + ", xp=" + x_point
                                    + ", yp=" + y_point + ", ex="
                                    + e1.getX() + ", ey=" + e1.getY());

                            Log(TAG,
                                    "onLongPress notScale isScale=" + isScale + ", time="
                                            + (System.currentTimeMillis() - scaleStartTime));
                            Log(TAG,
                                    "onLongPress notDrag isDrag=" + isDrag + ", time="
                                            + (System.currentTimeMillis() - dragStartTime)
                                            + ", dx=" + dx + ", dy=" + dy);
                            // Fires only if the finger is still down, drifted no more than
                            // mLongPressDistance on each axis, no scroll happened in the last 800
                            // ms and no scale in the last 100 ms.
                            if (x_point != -1 && y_point != -1 && dx <= mLongPressDistance
                                    && dy <= mLongPressDistance && notDrag() && notScale()) {
                                if (mListener != null) {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mListener.onLongPress(e1);
                                        }
                                    });
                                    // Dropping queued checks after a hit stops later tasks from
                                    // reporting a second long press.
                                    queue.clear();
                                }
                            }

                        } catch (Exception e) {

                        }
                    }
                });
                break;
            }

            // Up, cancel or a second finger lifting resets the position, drops queued checks,
            // interrupts the running one and replaces the executor on the same queue for the next
            // down.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                Log(TAG, "onLongPress ACTION_CANCEL");
                Log(TAG, "onLongPress ACTION_UP");
                x_point = -1;
                y_point = -1;
                try {
                    queue.clear();
                    executor.shutdownNow();
                    executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, queue);
                } catch (Exception e1) {

                }
                break;
            }

            // Moves only update the position; the pending task reads it when its sleep ends.
            case MotionEvent.ACTION_MOVE: {
                x_point = e.getX();
                y_point = e.getY();
                break;
            }
        }

    }

    /**
     * True once isScale is false and more than 100 ms have passed since scaleStartTime, e.g. a
     * scale at t=1000 keeps this false until after t=1100.
     */
    private boolean notScale() {
        return !isScale && System.currentTimeMillis() - scaleStartTime > 100;
    }

    /**
     * True once no drag is active and more than 800 ms have passed since the last onScroll, which
     * refreshes dragStartTime on every call.
     */
    private boolean notDrag() {
        boolean flag = !isDrag
                && System.currentTimeMillis() - dragStartTime > mVelocity;
        return flag;
    }

    private GestureDetector.SimpleOnGestureListener gesture_listener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            return super.onDown(e);
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        // Each call refreshes dragStartTime; the first scroll outside a scale records the down
        // event e1 as the drag start and reports onDragBegin, then every scroll reports onDrag
        // with the start event and the incremental distances from GestureDetector.
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
            dragStartTime = System.currentTimeMillis();

            if (!isDrag && notScale()) {
                startDrag_Point.set(e1.getX(), e1.getY());
                startDrag_Event = e1;
                if (mListener != null) {
                    mListener.onDragBegin(startDrag_Event);
                }
            }

            // isDrag becomes true only here, after a drag start event has been recorded.
            if (mListener != null && notScale() && startDrag_Event != null) {
                isDrag = true;
                mListener.onDrag(startDrag_Event, e2, dx, dy);
            }
            return super.onScroll(e1, e2, dx, dy);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            Log(TAG, "onFling dx=" + velocityX + ", dy=" + velocityY);

            // A fling within 100 ms of a horizontal swipe is dropped while scaling is recent.
            if (!notScale() && System.currentTimeMillis() - flipStartTime < 100) {
                return true;
            }

            float xDistance = Math.abs(e1.getX() - e2.getX());
            float yDistance = Math.abs(e1.getY() - e2.getY());

            float absVelocityX = Math.abs(velocityX);
            float absVelocityY = Math.abs(velocityY);

            // Horizontal wins when both axes qualify; e.g. on a 1080-wide screen a 300 px leftward
            // fling at 1200 px/s exceeds 216 px and 800 px/s and reports SWIPE_LEFT.
            if (absVelocityX > mVelocity && xDistance > mXDistance) {
                if (e1.getX() > e2.getX()) {
                    if (mListener != null)
                        mListener.onSwipe(GestureType.SWIPE_LEFT);
                } else {
                    if (mListener != null)
                        mListener.onSwipe(GestureType.SWIPE_RIGHT);
                }
                flipStartTime = System.currentTimeMillis();
            } else if (absVelocityY > mVelocity && yDistance > mYDistance) {
                if (e1.getY() > e2.getY()) {
                    if (mListener != null)
                        mListener.onSwipe(GestureType.SWIPE_UP);
                } else {
                    if (mListener != null)
                        mListener.onSwipe(GestureType.SWIPE_DOWN);
                }
            } else {
                // A fling below both thresholds returns true, while a reported swipe returns
                // false.
                return true;
            }

            return false;

        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double taps are reported only when no drag or scale happened recently.
            if (notDrag()
                    && notScale() && mListener != null)
                mListener.onDoubleTap(e);
            Log(TAG, "onDoubleTap");
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Called after the double-tap timeout with no second tap, so one tap is never reported
            // as both a single and a double tap.
            if (notDrag()
                    && notScale() && mListener != null)
                mListener.onSingleTap(e);
            Log(TAG, "onSingleTapConfirmed");
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return super.onDoubleTapEvent(e);
        }
    };

    /**
     * Every scale step marks scaling and refreshes scaleStartTime, which holds back taps, long
     * presses and new drags for 100 ms afterwards.
     */
    private ScaleGestureDetector.SimpleOnScaleGestureListener scale_listener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            isScale = true;
            scaleStartTime = System.currentTimeMillis();
            if (mListener != null)
                mListener.onScale(detector.getFocusX(), detector.getFocusY(),
                        detector.getScaleFactor());
            return super.onScale(detector);
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            isScale = true;
            if (mListener != null)
                mListener.onScaleBegin(detector.getFocusX(), detector.getFocusY());
            return super.onScaleBegin(detector);
        }

        // isScale stays set here; only the next single-pointer event through onTouchEvent clears
        // it.
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

            isScale = true;
            Log(TAG, "onScaleEnd");
            if (mListener != null)
                mListener.onScaleEnd(detector.getFocusX(), detector.getFocusY(),
                        detector.getScaleFactor());
            super.onScaleEnd(detector);
        }
    };

    /**
     * Euclidean distance between pointers 0 and 1, so the event needs at least two pointers; e.g.
     * (0,0) and (30,40) give 50.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Writes the average of pointers 0 and 1 into the given point, e.g. (0,0) and (100,50) give
     * (50,25).
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    private static void Log(String tag, String msg) {
        if (DEBUG)
            Log.d(tag, msg);
    }
}

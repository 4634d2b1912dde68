/*
 * Turns raw touches on a control view into swipe, tap, double-tap, down and long-press callbacks.
 * setControlView feeds every event to a GestureDetector, which calls back into this class. Flings
 * pass distance and velocity limits that the setters can change, then are sorted into a direction
 * by angle. setControlView must set the listener before any fling, since onFling calls it without
 * a null check.
 */
package com.cyvoria.eReader.viewer.newepub;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class NewEPubGestureFilter extends GestureDetector.SimpleOnGestureListener {

    public static enum GestureType {SWIPE_UP, SWIPE_DOWN, SWIPE_LEFT, SWIPE_RIGHT}


    private GestureDetector detector;
    private NewEPubGestureListener mListener;

    /**
     * Distances are in pixels and the velocity limit is in pixels per second, the units
     * GestureDetector reports.
     */
    private int swipe_Min_Distance = 40;
    private int swipe_Max_Distance = 1200;
    private int swipe_Min_Velocity = 100;

    //Constructor
    public NewEPubGestureFilter(Activity context) {
        detector = new GestureDetector(context, this);
    }

    public void setControlView(View view, final NewEPubGestureListener listener) {
        mListener = listener;
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false lets the event carry on to the view's own handling while the
                // detector still sees it.
                onTouchEvent(motionEvent);
                return false;
            }
        });
    }

    //Always redirect the touch event
    public void onTouchEvent(MotionEvent e) {
        detector.onTouchEvent(e);
    }


    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {

        float xDistance = Math.abs(e1.getX() - e2.getX());
        float yDistance = Math.abs(e1.getY() - e2.getY());

        // A fling that moves farther than the maximum on either axis is rejected outright.
        if (xDistance > swipe_Max_Distance
                || yDistance > swipe_Max_Distance)
            return false;

        velocityX = Math.abs(velocityX);
        velocityY = Math.abs(velocityY);

        // A fling too short or too slow on both axes is ignored.
        if ((xDistance < swipe_Min_Distance || velocityX < swipe_Min_Velocity)
                && (yDistance < swipe_Min_Distance || velocityY < swipe_Min_Velocity))
            return false;


        // The angle from the horizontal decides the axis. For e1 (200,300) and e2 (300,240) the
        // slope is -0.6, atan gives -0.540, and the angle is about -30.9, so its absolute value is
        // at most 45. That makes it horizontal, and since e2 lies to the right it becomes
        // SWIPE_RIGHT. An angle of exactly 45 counts as horizontal.
        double slope = ((e2.getY() - e1.getY()) / (e2.getX() - e1.getX()));
        double atan = Math.atan(slope);
        double angle = atan / 3.14 * 180;
        float velocityT = (float) Math.abs(angle);
        if (velocityT <= 45.0) {
            if (e1.getX() > e2.getX()) {
                mListener.onSwipe(NewEPubGestureFilter.GestureType.SWIPE_LEFT);
            } else {
                mListener.onSwipe(NewEPubGestureFilter.GestureType.SWIPE_RIGHT);
            }
        } else {
            if (e1.getY() > e2.getY()) {
                mListener.onSwipe(NewEPubGestureFilter.GestureType.SWIPE_UP);
            } else {
                mListener.onSwipe(NewEPubGestureFilter.GestureType.SWIPE_DOWN);
            }
        }
        // Returns false even after reporting a swipe.
        return false;
    }


    public void setSwipeMaxDistance(int distance) {
        swipe_Max_Distance = distance;
    }


    public void setSwipeMinDistance(int distance) {
        swipe_Min_Distance = distance;
    }

    public void setSwipeMinVelocity(int distance) {
        swipe_Min_Velocity = distance;
    }


    public int getSwipeMaxDistance() {
        return swipe_Max_Distance;
    }


    public int getSwipeMinDistance() {
        return swipe_Min_Distance;
    }


    public int getSwipeMinVelocity() {
        return swipe_Min_Velocity;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        if (mListener != null) {
            mListener.onDown(e.getX(), e.getY());
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Fires only after the double-tap timeout passes, so a double tap does not also give
     * onSingleTap.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (mListener != null) {
            mListener.onSingleTap(e.getX(), e.getY());
        }
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (mListener != null) {
            mListener.onDoubleTap(e.getX(), e.getY());
        }
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (mListener != null) {
            mListener.onLongPress(e.getX(), e.getY());
        }
    }



    /**
     * Callbacks with event coordinates in the control view's pixels. onSwipe gets the classified
     * direction.
     */
    public interface NewEPubGestureListener {
        void onSwipe(GestureType direction);
        void onSingleTap(float x, float y);
        void onDoubleTap(float x, float y);
        void onDown(float x, float y);
        void onLongPress(float x, float y);
    }

}

/*
 * A ViewPager that takes horizontal swipes only when listeners say the shown page allows it.
 * handleMotionEvent stores the down point in last and gives later move and up events an offset
 * from it. Both touch methods combine that x offset with isOnLeftSide and isOnRightSide. A drag is
 * passed to the pager only when the finger moves away from the edge the page is at, and is
 * otherwise left to the child views. A move or up that arrives with no earlier down leaves last
 * null, and the catch blocks then consume the event.
 */
package com.cyvoria.eReader.viewer.ppdf;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class PDFViewPager extends ViewPager {

    public static final boolean							DEBUG	= false;
    public static final String								TAG		= "PDFViewPager";

    protected PDFViewPagerListener							mListener;
    protected BookLifePagerListener							mBookLifePagerListener;

    /**
     * Set only on ACTION_DOWN, so a down at x=300 followed by moves to 280 and 250 gives offsets
     * of -20 and -50, not step sizes.
     */
    protected PointF										last;
    protected PDFViewPagerScrollListener					mPagerScrollListener;

    public PDFViewPager(Context context)
    {
        super(context);
        init();
    }

    public PDFViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {

    }

    public void setPDFViewPagerListener(PDFViewPagerListener listener) {
        mListener = listener;
    }

    public void setBookLifePagerListener(BookLifePagerListener listener) {
        mBookLifePagerListener = listener;
    }

    public void setPdfViewPagerScrollListener(PDFViewPagerScrollListener listener){
        mPagerScrollListener = listener;
    }

    /**
     * Masking with ACTION_MASK drops the pointer-index bits. Down, cancel and any other action
     * return null, while move and up return {dx, dy} for the first pointer.
     */
    private float[] handleMotionEvent(MotionEvent event)
    {
        final int action = event.getAction();
        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            last = new PointF(event.getX(0), event.getY(0));
            return null;
        }
        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
            PointF curr = new PointF(event.getX(0), event.getY(0));
            float[] ret = new float[2];
            ret[0] = curr.x - last.x;
            ret[1] = curr.y - last.y;
            return ret;
        }
        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            PointF curr = new PointF(event.getX(0), event.getY(0));
            float[] ret = new float[2];
            ret[0] = curr.x - last.x;
            ret[1] = curr.y - last.y;
            return ret;
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mListener == null) {
            // With no listener it behaves like a plain ViewPager.
            return super.onTouchEvent(ev);
        }
        // filterOnTouch consumes the event, so neither the pager nor its children handle it.
        if (mListener.filterOnTouch()) {
            return true;
        }

        if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
        {
            // Passing the up event to the pager even when a branch below returns false lets a
            // started drag end. In branches that call super again, the pager gets the up event
            // twice.
            super.onTouchEvent(ev);
        }
        float[] delta = handleMotionEvent(ev);
        try {
            // pagerCanScroll takes precedence over the edge checks.
            if (mListener.pagerCanScroll()) {
                return super.onTouchEvent(ev);
            }
            else if ((delta != null) && mListener.isOnRightSide() && (delta[0] < 0)) {
                // On the right edge, a finger moving left (dx < 0) goes to the pager. On the left
                // edge, a finger moving right (dx > 0) does. Down events (delta null) go to it at
                // either edge so a drag can start.
                return super.onTouchEvent(ev);
            }
            else if ((delta != null) && mListener.isOnLeftSide() && (delta[0] > 0)) {
                return super.onTouchEvent(ev);
            }
            else if ((delta == null) && (mListener.isOnLeftSide() || mListener.isOnRightSide())) {
                return super.onTouchEvent(ev);
            }
            else {
                // Returning false reports the event as not handled by the pager.
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When isFmatter is true and isLargeImage is false, the pager never intercepts, so
        // children receive the whole gesture.
        if (mBookLifePagerListener != null && mBookLifePagerListener.isFmatter()
                                        && !mBookLifePagerListener.isLargeImage()){
            return false;
        }

        if (mListener == null) {
            return super.onInterceptTouchEvent(ev);
        }
        if (mListener.filterOnTouch()) {
            return true;
        }

        if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
        {
            super.onInterceptTouchEvent(ev);
            if (mPagerScrollListener != null) {
                // onClick fires for every up that gets this far, including the end of a drag, not
                // only for taps.
                mPagerScrollListener.onClick();
            }
        }

        float[] delta = handleMotionEvent(ev);
        try {
            if ((delta != null) && mListener.isOnRightSide() && (delta[0] < 0)) {
                if (mPagerScrollListener != null) {
                    // The scroll listener is told the direction before the pager decides whether
                    // to intercept.
                    mPagerScrollListener.scrollToRight(ev);
                }
                return super.onInterceptTouchEvent(ev);
            }
            else if ((delta != null) && mListener.isOnLeftSide() && (delta[0] > 0)) {
                if (mPagerScrollListener != null) {
                    mPagerScrollListener.scrollToLeft(ev);
                }
                return super.onInterceptTouchEvent(ev);
            }
            else if ((delta == null) && (mListener.isOnLeftSide() || mListener.isOnRightSide())) {
                return super.onInterceptTouchEvent(ev);
            }
            else {
                // Not intercepting leaves the gesture with the child view.
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Queried on each touch and intercept event that passes the earlier checks, so answers can
     * change mid-gesture.
     */
    public interface PDFViewPagerListener
    {
        public boolean pagerCanScroll();
        public boolean isOnRightSide();
        public boolean isOnLeftSide();
        public boolean filterOnTouch();
    }

    public interface PDFViewPagerScrollListener
    {
        public void scrollToRight(MotionEvent ev);
        public void scrollToLeft(MotionEvent ev);
        public void onClick();
    }

    public interface BookLifePagerListener
    {
        public boolean isFmatter();
        public boolean isLargeImage();
        public boolean isTitlePage();
    }

}

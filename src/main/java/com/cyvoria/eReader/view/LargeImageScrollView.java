/*
 * Tracks whether a horizontal scroll view sits at its left end, its right end or in between, and
 * hands horizontal drags that push past that end to a PDFViewPager so the pager can take the
 * gesture. onScrollChanged recomputes the shared position field and reports it to the optional
 * listener, and onTouchEvent reads that field to decide whether to forward a move. ACTION_DOWN
 * stores the start point that later moves are measured from, and forwarding relies on
 * setParentPager having been called.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.cyvoria.eReader.viewer.ppdf.PDFViewPager;

public class LargeImageScrollView extends HorizontalScrollView {

    private PDFViewPager parentPager;

    public interface LargeImageScrollViewListener{
        void setPosition(CurrentPosition position);
    }

    private LargeImageScrollViewListener mLargeImageScrollViewListener;

    /**
     * Point of the last ACTION_DOWN; moves are measured from here rather than from the previous
     * move, so the difference grows over the whole gesture.
     */
    private float old_x, old_y;

    public enum CurrentPosition{
        NONE, RIGHT_END, LEFT_END, CENTER
    }

    /**
     * Stays NONE until the first scroll, and no drag is forwarded while it is NONE.
     */
    private CurrentPosition position = CurrentPosition.NONE;

    public LargeImageScrollView(Context context) {
        super(context);
    }

    public LargeImageScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LargeImageScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LargeImageScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The right end is tested first, so content that cannot scroll either way is reported as
        // RIGHT_END.
        if(!canScrollHorizontally(1)){
            position = CurrentPosition.RIGHT_END;
        }else if(!canScrollHorizontally(-1)){
            position = CurrentPosition.LEFT_END;
        }else{
            position = CurrentPosition.CENTER;
        }

        if(mLargeImageScrollViewListener != null){
            mLargeImageScrollViewListener.setPosition(position);
        }
    }

    public void setParentPager(PDFViewPager parentPager) {
        this.parentPager = parentPager;
    }

    public void setLargeImageScrollViewListener(LargeImageScrollViewListener mLargeImageScrollViewListener) {
        this.mLargeImageScrollViewListener = mLargeImageScrollViewListener;
    }


    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                old_x = motionEvent.getX();
                old_y = motionEvent.getY();
                break;
            }

            // A move that is not forwarded drops out of the switch into the normal scroll
            // handling.
            case MotionEvent.ACTION_MOVE: {
                float newAxisX = motionEvent.getX();
                float newAxisY = motionEvent.getY();
                float differenceX = newAxisX - old_x;
                float differenceY = newAxisY - old_y;
                // Hand horizontal drags past either edge over to the parent pager
                if (Math.abs(differenceX) > Math.abs(differenceY)) {
                    // Example: down at (100, 50), move to (160, 70) gives dx 60 and dy 20, so a
                    // rightward drag while at LEFT_END goes to the pager.
                    if (differenceX > 0 && position == CurrentPosition.LEFT_END) {
                        return parentPager.onTouchEvent(motionEvent);
                    } else if(differenceX < 0 && position == CurrentPosition.RIGHT_END){
                        return parentPager.onTouchEvent(motionEvent);
                    }
                }
            }

        }

        return super.onTouchEvent(motionEvent);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Taking every event means child views never receive touches, and all of them pass through
        // onTouchEvent.
        return true;
    }
}

package com.cyvoria.eReader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that lets a listener decide whether it takes a touch away from its children: the
 * listener gets the ScrollView's own decision (isScroll) and returns the one that stands.
 */
public class ScrollViewExt extends ScrollView {

    public interface ScrollViewExtListener {
        boolean onScrollInterceptTouchEvent(boolean isScroll, MotionEvent event);
    }

    private ScrollViewExtListener mInterceptListener;

    public ScrollViewExt(Context context) {
        super(context);
    }

    public ScrollViewExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnInterceptTouchListener(ScrollViewExtListener listener) {
        mInterceptListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean isScroll = super.onInterceptTouchEvent(ev);
        if (mInterceptListener != null) {
            return mInterceptListener.onScrollInterceptTouchEvent(isScroll, ev);
        }
        return isScroll;
    }
}

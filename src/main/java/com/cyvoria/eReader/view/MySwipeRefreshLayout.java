/*
 * A SwipeRefreshLayout that stops intercepting a gesture once the finger drifts sideways past the
 * system touch slop, so horizontally scrolling children keep it. ACTION_DOWN records x, and each
 * ACTION_MOVE compares against that x.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class MySwipeRefreshLayout extends SwipeRefreshLayout{
    
    /**
     * The system's scaled slop in pixels for this context, read once in the constructor.
     */
    private int mTouchSlop;  
    private float mPrevX;

    public MySwipeRefreshLayout(Context context, AttributeSet attrs) {  
	        super(context, attrs);  
	        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();  
    }  
    
    // Lets horizontal drags pass through to children instead of triggering a refresh
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {  
	        switch (event.getAction()) {  
	        case MotionEvent.ACTION_DOWN: 
	            mPrevX = MotionEvent.obtain(event).getX();  
	            break;  
	        case MotionEvent.ACTION_MOVE: 
	            final float eventX = event.getX();  
	            float xDiff = Math.abs(eventX - mPrevX);  
	            // With a 24 px slop, 30 px of sideways drift returns false, while 10 px falls
	            // through to the parent's own vertical-pull check.
	            if (xDiff > mTouchSlop) {  
		                return false;  
	            }  
	        }  
	
	        return super.onInterceptTouchEvent(event);  
	}  

}

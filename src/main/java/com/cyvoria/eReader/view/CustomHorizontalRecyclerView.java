/*
 * RecyclerView that asks its ancestors not to intercept the gesture when a touch begins, so the
 * list keeps scrolling sideways inside a vertically scrolling parent.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class CustomHorizontalRecyclerView extends RecyclerView {
    public CustomHorizontalRecyclerView(Context context) {
        super(context);
    }

    public CustomHorizontalRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomHorizontalRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Only ACTION_DOWN is checked, because the request holds for the rest of that gesture and
        // the framework clears it when the next gesture starts.
        if(e.getAction()== MotionEvent.ACTION_DOWN) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onInterceptTouchEvent(e);
    }
}

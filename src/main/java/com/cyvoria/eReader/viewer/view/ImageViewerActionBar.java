package com.cyvoria.eReader.viewer.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;

/**
 * The chapter bar at the top of the image readers: a strip of chapters (getChapterBrowser) on a
 * dark band. Flinging the bar upwards tells GalleryListener, which closes it.
 */
public class ImageViewerActionBar extends LinearLayout {

    public interface GalleryListener {
        void onSwipeUp();
    }

    private final Gallery mChapterBrowser;
    private GalleryListener mListener;
    private final GestureDetector mGestureDetector;

    public ImageViewerActionBar(Context context) {
        this(context, null);
    }

    public ImageViewerActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.argb(0xCC, 0x20, 0x20, 0x20));
        mChapterBrowser = new Gallery(context);
        mChapterBrowser.setSpacing((int) (8 * context.getResources().getDisplayMetrics().density));
        addView(mChapterBrowser, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Mostly vertical and upwards.
                if (e1 != null && e2.getY() < e1.getY() && Math.abs(velocityY) > Math.abs(velocityX)) {
                    if (mListener != null) mListener.onSwipeUp();
                    return true;
                }
                return false;
            }
        });
    }

    public Gallery getChapterBrowser() {
        return mChapterBrowser;
    }

    public void setAdapter(SpinnerAdapter adapter, GalleryListener listener) {
        mChapterBrowser.setAdapter(adapter);
        mListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}

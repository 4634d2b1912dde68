package com.cyvoria.eReader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * A WebView that reports the reader's scrolling: forward (down the page), backward (up) and
 * reaching the bottom of the content. onDestroy takes it out of its parent and frees it.
 */
public class AdvancedWebView extends WebView {

    public interface OnScrollPositionListener {
        void onScrollForward();

        void onScrollBackward();

        void onScrollToBottom();
    }

    private OnScrollPositionListener mScrollPositionListener;

    public AdvancedWebView(Context context) {
        super(context);
    }

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollPositionListener(OnScrollPositionListener listener) {
        mScrollPositionListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mScrollPositionListener == null || t == oldt) {
            return;
        }
        // The content height is in CSS pixels; scaled, it is compared with the bottom of the view.
        int contentBottom = (int) Math.floor(getContentHeight() * getScale());
        if (t + getHeight() >= contentBottom) {
            mScrollPositionListener.onScrollToBottom();
        } else if (t > oldt) {
            mScrollPositionListener.onScrollForward();
        } else {
            mScrollPositionListener.onScrollBackward();
        }
    }

    public void onDestroy() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        removeAllViews();
        destroy();
    }
}

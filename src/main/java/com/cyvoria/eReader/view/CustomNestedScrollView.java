/*
 * NestedScrollView that reports when scrolling has come to rest. Each scroll change replaces the
 * pending check with a new one 200 ms later, and the listener fires only if the scroll offset is
 * unchanged when that check runs.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import androidx.core.widget.NestedScrollView;

public class CustomNestedScrollView extends NestedScrollView {

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Cancelling the previous check means only the last scroll change in a burst leads to a
        // callback. For example, changes at 0, 100 and 250 ms leave a single check at 450 ms.
        if (checkStopRunnable != null) {
            handler.removeCallbacks(checkStopRunnable);
        }

        checkStopRunnable = () -> {
            if (lastScrollY == getScrollY()) {
                if (onScrollStoppedListener != null) {
                    onScrollStoppedListener.onScrollStopped();
                }
            }
        };

        lastScrollY = getScrollY();
        handler.postDelayed(checkStopRunnable, 200);  // 200ms 후 스크롤 멈춤 여부 확인
    }

    private int lastScrollY = 0;
    /**
     * Created with the constructing thread's looper, normally the UI thread, which is where the
     * delayed checks run.
     */
    private Handler handler = new Handler();
    private Runnable checkStopRunnable;
    private OnScrollStoppedListener onScrollStoppedListener;

    public interface OnScrollStoppedListener {
        void onScrollStopped();
    }

    public void setOnScrollStoppedListener(OnScrollStoppedListener listener) {
        onScrollStoppedListener = listener;
    }

    public CustomNestedScrollView(Context context) {
        super(context);
    }

    public CustomNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

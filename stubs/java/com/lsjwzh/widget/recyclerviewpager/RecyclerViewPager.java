/*
 * Stand-in for com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager (the registry's only version
 * is built on the old support library): a RecyclerView that settles with one item centred, like a
 * pager. getCurrentPosition is the adapter position of the item nearest the centre; each settle
 * on another item is reported to the OnPageChangedListeners.
 */
package com.lsjwzh.widget.recyclerviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import java.util.ArrayList;
import java.util.List;

public class RecyclerViewPager extends RecyclerView {

    public interface OnPageChangedListener {
        void OnPageChanged(int oldPosition, int newPosition);
    }

    private final List<OnPageChangedListener> pageListeners = new ArrayList<>();
    private SnapHelper snapHelper;
    private int lastPage = NO_POSITION;

    public RecyclerViewPager(Context context) {
        this(context, null);
    }

    public RecyclerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSinglePageFling(true);
    }

    /** true: a fling moves one page at most; false: a fling may pass several pages. */
    public void setSinglePageFling(boolean singlePageFling) {
        if (snapHelper != null) {
            snapHelper.attachToRecyclerView(null);
        }
        snapHelper = singlePageFling ? new PagerSnapHelper() : new LinearSnapHelper();
        snapHelper.attachToRecyclerView(this);
    }

    public void addOnPageChangedListener(OnPageChangedListener listener) {
        pageListeners.add(listener);
    }

    public int getCurrentPosition() {
        View centre = getLayoutManager() == null ? null : snapHelper.findSnapView(getLayoutManager());
        int position = centre == null ? NO_POSITION : getChildAdapterPosition(centre);
        return position == NO_POSITION ? Math.max(lastPage, 0) : position;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE) {
            pageSettled();
        }
    }

    @Override
    public void scrollToPosition(int position) {
        super.scrollToPosition(position);
        post(new Runnable() {
            @Override
            public void run() {
                pageSettled();
            }
        });
    }

    private void pageSettled() {
        int page = getCurrentPosition();
        if (page != lastPage) {
            int old = lastPage;
            lastPage = page;
            for (OnPageChangedListener listener : new ArrayList<>(pageListeners)) {
                listener.OnPageChanged(old, page);
            }
        }
    }
}

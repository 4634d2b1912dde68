/*
 * Stand-in for com.recyclertablayout.RecyclerTabLayout (a repackaged RecyclerTabLayout, served by
 * no registry here): a horizontal RecyclerView of tabs, one per page of a ViewPager, made by an
 * Adapter that knows the pager. A bar is drawn under the selected tab; the selection follows the
 * pager, and setCurrentItem moves both.
 */
package com.recyclertablayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

public class RecyclerTabLayout extends RecyclerView {

    /** Makes the tabs of one ViewPager and tracks which of them is selected. */
    public abstract static class Adapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {
        protected ViewPager mViewPager;
        protected int mIndicatorPosition;

        public Adapter(ViewPager viewPager) {
            mViewPager = viewPager;
        }

        public ViewPager getViewPager() {
            return mViewPager;
        }

        public int getCurrentIndicatorPosition() {
            return mIndicatorPosition;
        }
    }

    private final Paint indicatorPaint = new Paint();
    private Adapter<?> tabAdapter;
    private ViewPager.OnPageChangeListener pageListener;

    public RecyclerTabLayout(Context context) {
        this(context, null);
    }

    public RecyclerTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        indicatorPaint.setColor(Color.DKGRAY);
    }

    public void setUpWithAdapter(Adapter<?> adapter) {
        if (tabAdapter != null && tabAdapter.mViewPager != null && pageListener != null) {
            tabAdapter.mViewPager.removeOnPageChangeListener(pageListener);
        }
        tabAdapter = adapter;
        setAdapter(adapter);
        if (adapter.mViewPager != null) {
            pageListener = new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    select(position);
                }
            };
            adapter.mViewPager.addOnPageChangeListener(pageListener);
            select(adapter.mViewPager.getCurrentItem());
        }
    }

    public void setCurrentItem(int position, boolean smoothScroll) {
        if (tabAdapter != null && tabAdapter.mViewPager != null) {
            tabAdapter.mViewPager.setCurrentItem(position, smoothScroll);
        }
        select(position);
    }

    private void select(int position) {
        if (tabAdapter == null) {
            return;
        }
        tabAdapter.mIndicatorPosition = position;
        tabAdapter.notifyDataSetChanged();
        if (position >= 0 && position < tabAdapter.getItemCount()) {
            scrollToPosition(position);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ViewHolder holder = tabAdapter == null ? null : findViewHolderForAdapterPosition(tabAdapter.mIndicatorPosition);
        if (holder != null) {
            View tab = holder.itemView;
            int height = Math.max(2, getHeight() / 16);
            canvas.drawRect(tab.getLeft(), getHeight() - height, tab.getRight(), getHeight(), indicatorPaint);
        }
    }
}

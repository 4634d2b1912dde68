/*
 * Stand-in for com.lsjwzh.widget.recyclerviewpager.LoopRecyclerViewPager (not in the registry's
 * only version): a RecyclerViewPager whose items follow on from each other in a ring, so paging
 * past the last item shows the first. Positions given and returned are the adapter's own.
 */
package com.lsjwzh.widget.recyclerviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class LoopRecyclerViewPager extends RecyclerViewPager {

    /** Rounds of the ring laid out on each side of the start. */
    private static final int ROUNDS = 1000;

    private RecyclerView.Adapter inner;

    public LoopRecyclerViewPager(Context context) {
        this(context, null);
    }

    public LoopRecyclerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        inner = adapter;
        super.setAdapter(adapter == null ? null : new Ring(adapter));
        if (adapter != null) {
            super.scrollToPosition(middle());
        }
    }

    @Override
    public int getCurrentPosition() {
        int count = inner == null ? 0 : inner.getItemCount();
        return count == 0 ? 0 : super.getCurrentPosition() % count;
    }

    /** Scrolls forward to the next copy of the adapter position. */
    @Override
    public void smoothScrollToPosition(int position) {
        int count = inner == null ? 0 : inner.getItemCount();
        if (count == 0) {
            return;
        }
        int current = super.getCurrentPosition();
        int step = ((position - current % count) + count) % count;
        super.smoothScrollToPosition(current + step);
    }

    @Override
    public void scrollToPosition(int position) {
        int count = inner == null ? 0 : inner.getItemCount();
        super.scrollToPosition(count == 0 ? position : middle() + position % count);
    }

    private int middle() {
        int count = inner.getItemCount();
        return count <= 1 ? 0 : count * ROUNDS;
    }

    /** Shows the inner adapter's items over and over. */
    private static class Ring extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final RecyclerView.Adapter inner;

        Ring(RecyclerView.Adapter adapter) {
            inner = adapter;
            inner.registerAdapterDataObserver(new AdapterDataObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            int count = inner.getItemCount();
            return count <= 1 ? count : count * ROUNDS * 2;
        }

        @Override
        public int getItemViewType(int position) {
            return inner.getItemViewType(position % inner.getItemCount());
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inner.onCreateViewHolder(parent, viewType);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            inner.onBindViewHolder(holder, position % inner.getItemCount());
        }
    }
}

package com.cyvoria.eReader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * The PDF reader's bar of memo labels: one icon per memo with a note, at most getItemNum() of
 * them, each keyed by the memo's id. A tap on a label hands its id to OnLabelClickListener.
 */
public class CommentLabelBar extends LinearLayout {

    /** How many labels the bar holds. */
    private static final int MAX_ITEMS = 10;

    public interface OnLabelClickListener {
        void onLabelClick(String label);
    }

    private OnLabelClickListener mListener;

    public CommentLabelBar(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public CommentLabelBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setOnLabelClickListener(OnLabelClickListener listener) {
        mListener = listener;
    }

    public int getItemNum() {
        return MAX_ITEMS;
    }

    public void addLabel(final String id, int resId) {
        if (getChildCount() >= MAX_ITEMS || findViewWithTag(id) != null) {
            return;
        }
        int size = (int) (36 * getResources().getDisplayMetrics().density);
        ImageView label = new ImageView(getContext());
        label.setImageResource(resId);
        label.setTag(id);
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.onLabelClick(id);
            }
        });
        addView(label, new LayoutParams(size, size));
    }

    public void removeLabel(String id) {
        View label = findViewWithTag(id);
        if (label != null) {
            removeView(label);
        }
    }

    public void resetItem() {
        removeAllViews();
    }
}

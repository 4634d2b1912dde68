/*
 * Stand-in for com.fortysevendeg.swipelistview.SwipeListView (android-swipelistview, served by no
 * registry here). A ListView whose rows slide sideways to uncover actions. A row is a ViewGroup
 * whose last child is the front view and whose first child is the back view, placed at the row's
 * end and as wide as the actions it holds: swiping a row left slides the front view left by the
 * back view's width. Positions given to and reported by it are list positions, header views
 * included.
 */
package com.fortysevendeg.swipelistview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

public class SwipeListView extends ListView {

    public static final int SWIPE_MODE_NONE = 0;
    public static final int SWIPE_MODE_LEFT = 1;

    private int swipeMode = SWIPE_MODE_LEFT;
    private BaseSwipeListViewListener swipeListener;
    private final SparseBooleanArray opened = new SparseBooleanArray();
    private final int touchSlop;

    private float downX;
    private float downY;
    private int downPosition = INVALID_POSITION;
    private boolean swiping;
    private float startOffset;

    public SwipeListView(Context context) {
        this(context, null);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
        swipeListener = listener;
    }

    public void setSwipeMode(int mode) {
        swipeMode = mode;
    }

    /** Slides the row at the list position back, if it is open. */
    public void closeAnimate(int position) {
        if (!opened.get(position)) {
            return;
        }
        if (swipeListener != null) {
            swipeListener.onStartClose(position, true);
        }
        animateFront(position, false);
    }

    /** Closes every open row. */
    public void closeOpenedItems() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            if (opened.valueAt(i)) {
                closeAnimate(opened.keyAt(i));
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (track(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (track(ev) || swiping) {
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /** Follows a horizontal drag on one row; returns true while that drag is under way. */
    private boolean track(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downPosition = pointToPosition((int) downX, (int) downY);
                swiping = false;
                return false;
            case MotionEvent.ACTION_MOVE: {
                View front = frontOf(downPosition);
                if (front == null || swipeMode == SWIPE_MODE_NONE) {
                    return false;
                }
                float dx = ev.getX() - downX;
                if (!swiping) {
                    if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(ev.getY() - downY)) {
                        return false;
                    }
                    swiping = true;
                    startOffset = front.getTranslationX();
                    requestDisallowInterceptTouchEvent(true);
                    if (swipeListener != null) {
                        if (opened.get(downPosition)) {
                            swipeListener.onStartClose(downPosition, true);
                        } else {
                            swipeListener.onStartOpen(downPosition, swipeMode, false);
                        }
                    }
                }
                float x = Math.max(-backWidth(downPosition), Math.min(0, startOffset + dx));
                front.setTranslationX(x);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                View front = frontOf(downPosition);
                if (swiping && front != null) {
                    swiping = false;
                    // Past half the back view's width the row opens, else it slides back.
                    animateFront(downPosition, -front.getTranslationX() > backWidth(downPosition) / 2f);
                    return true;
                }
                if (!swiping && front != null && ev.getActionMasked() == MotionEvent.ACTION_UP
                        && swipeListener != null && Math.abs(ev.getX() - downX) <= touchSlop) {
                    View row = getChildAt(downPosition - getFirstVisiblePosition());
                    if (opened.get(downPosition) && ev.getX() - row.getLeft() >= front.getRight() + front.getTranslationX()) {
                        swipeListener.onClickBackView(downPosition);
                    } else {
                        swipeListener.onClickFrontView(downPosition);
                    }
                }
                return false;
            }
            default:
                return false;
        }
    }

    /** Slides the row's front view open or shut and reports the end to the listener. */
    private void animateFront(final int position, final boolean open) {
        final boolean wasOpen = opened.get(position);
        if (open) {
            opened.put(position, true);
        } else {
            opened.delete(position);
        }
        final View front = frontOf(position);
        final Runnable done = new Runnable() {
            @Override
            public void run() {
                if (swipeListener == null || open == wasOpen) {
                    return;
                }
                if (open) {
                    swipeListener.onOpened(position, false);
                } else {
                    swipeListener.onClosed(position, true);
                }
            }
        };
        if (front == null) {
            post(done);
            return;
        }
        ObjectAnimator slide = ObjectAnimator.ofFloat(front, "translationX", open ? -backWidth(position) : 0);
        slide.setDuration(200);
        slide.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                done.run();
            }
        });
        slide.start();
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // Rows are recycled, so each visible row's front view is put where its position's state says.
        for (int i = 0; i < getChildCount(); i++) {
            View front = frontOf(getFirstVisiblePosition() + i);
            if (front != null && !swiping) {
                front.setTranslationX(opened.get(getFirstVisiblePosition() + i) ? -backWidth(getFirstVisiblePosition() + i) : 0);
            }
        }
    }

    private View frontOf(int position) {
        View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
        if (!(row instanceof ViewGroup) || ((ViewGroup) row).getChildCount() < 2) {
            return null;
        }
        ViewGroup group = (ViewGroup) row;
        return group.getChildAt(group.getChildCount() - 1);
    }

    private int backWidth(int position) {
        return ((ViewGroup) getChildAt(position - getFirstVisiblePosition())).getChildAt(0).getWidth();
    }
}

/*
 * Stand-in for com.jaygoo.widget.RangeSeekBar (served by no registry here), in its one-thumb use:
 * a horizontal track from the range's minimum to its maximum with one thumb (the left one) that
 * the user drags or setProgress moves, reporting each move to its OnRangeChangedListener.
 */
package com.jaygoo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeSeekBar extends View {

    /** One thumb of the bar and the value it stands at. */
    public static class Thumb {
        private float progress;

        public float getProgress() {
            return progress;
        }
    }

    private final Thumb leftThumb = new Thumb();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float minProgress = 0;
    private float maxProgress = 100;
    private OnRangeChangedListener listener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    /** Sets the range; the thumb is kept inside it. */
    public void setRange(float min, float max) {
        minProgress = min;
        maxProgress = max;
        setValue(leftThumb.progress, false);
    }

    public float getMaxProgress() {
        return maxProgress;
    }

    public Thumb getLeftSeekBar() {
        return leftThumb;
    }

    public void setProgress(float value) {
        setValue(value, false);
    }

    private void setValue(float value, boolean fromUser) {
        leftThumb.progress = Math.max(minProgress, Math.min(maxProgress, value));
        invalidate();
        if (listener != null) {
            listener.onRangeChanged(this, leftThumb.progress, maxProgress, fromUser);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (24 * getResources().getDisplayMetrics().density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight() - getHeight();
        float fraction = width <= 0 ? 0 : (event.getX() - getPaddingLeft() - getHeight() / 2f) / width;
        float value = minProgress + Math.max(0, Math.min(1, fraction)) * (maxProgress - minProgress);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this, true);
                }
                setValue(value, true);
                return true;
            case MotionEvent.ACTION_MOVE:
                setValue(value, true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setValue(value, true);
                if (listener != null) {
                    listener.onStopTrackingTouch(this, true);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        float left = getPaddingLeft() + radius;
        float right = getWidth() - getPaddingRight() - radius;
        float range = maxProgress - minProgress;
        float x = left + (range <= 0 ? 0 : (leftThumb.progress - minProgress) / range) * (right - left);
        paint.setStrokeWidth(radius / 2);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(left, radius, right, radius, paint);
        paint.setColor(Color.DKGRAY);
        canvas.drawLine(left, radius, x, radius, paint);
        canvas.drawCircle(x, radius, radius * 0.8f, paint);
    }
}

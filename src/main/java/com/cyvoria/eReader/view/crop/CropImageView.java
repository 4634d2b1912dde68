package com.cyvoria.eReader.view.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The PDF reader's crop layer: it shows one HighlightView, lets the user drag the frame or its
 * edges, and reports taps to OnSelectItemListener: position 0 for a tap inside the frame,
 * position 1 for a tap outside it (which closes cropping).
 */
public class CropImageView extends AppCompatImageView {

    public interface OnSelectItemListener {
        void onSelect(HighlightView view, int position);
    }

    private HighlightView mHighlightView;
    private OnSelectItemListener mSelectListener;
    private int mMotionEdge = HighlightView.GROW_NONE;
    private float mLastX;
    private float mLastY;
    private boolean mMoved;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSelectItemListener(OnSelectItemListener listener) {
        mSelectListener = listener;
    }

    public HighlightView getHighlightView() {
        return mHighlightView;
    }

    public void setHighlightView(HighlightView hv) {
        mHighlightView = hv;
        invalidate();
    }

    public void clear() {
        mHighlightView = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mHighlightView != null) {
            mHighlightView.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mHighlightView == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mMotionEdge = mHighlightView.getHit(event.getX(), event.getY());
                mLastX = event.getX();
                mLastY = event.getY();
                mMoved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mMotionEdge != HighlightView.GROW_NONE) {
                    mHighlightView.handleMotion(mMotionEdge, event.getX() - mLastX, event.getY() - mLastY);
                    mLastX = event.getX();
                    mLastY = event.getY();
                    mMoved = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!mMoved && mSelectListener != null) {
                    mSelectListener.onSelect(mHighlightView, mMotionEdge == HighlightView.GROW_NONE ? 1 : 0);
                }
                mMotionEdge = HighlightView.GROW_NONE;
                break;
        }
        return true;
    }
}

package com.cyvoria.eReader.view.crop;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.View;

/**
 * The crop frame over a page: a rectangle (in image coordinates) that can be moved and resized
 * within the image, drawn with the area outside it dimmed. getCropRect gives it in view pixels.
 */
public class HighlightView {
    static final int GROW_NONE = 0;
    static final int MOVE = 1;
    static final int GROW_LEFT = 2;
    static final int GROW_RIGHT = 4;
    static final int GROW_TOP = 8;
    static final int GROW_BOTTOM = 16;

    private static final float HYSTERESIS = 20f;
    private static final float MIN_SIZE = 25f;

    private final View mContext;
    private Matrix mMatrix;
    private RectF mImageRect;
    private RectF mCropRect;
    private boolean mFocused;
    private boolean mCircle;
    private final Paint mOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDimPaint = new Paint();

    public HighlightView(View context) {
        mContext = context;
    }

    public void setup(Matrix m, Rect imageRect, RectF cropRect, boolean maintainAspectRatio, boolean circle) {
        mMatrix = new Matrix(m);
        mImageRect = new RectF(imageRect);
        mCropRect = new RectF(cropRect);
        mCircle = circle;
        mOutlinePaint.setStyle(Paint.Style.STROKE);
        mOutlinePaint.setStrokeWidth(3f);
        mOutlinePaint.setColor(Color.rgb(0xFF, 0x8A, 0x00));
        mDimPaint.setColor(Color.argb(0x60, 0, 0, 0));
    }

    public void setFocus(boolean focused) {
        mFocused = focused;
    }

    public boolean hasFocus() {
        return mFocused;
    }

    /** The crop rectangle in view pixels. */
    public Rect getCropRect() {
        RectF r = new RectF(mCropRect);
        mMatrix.mapRect(r);
        return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
    }

    void draw(Canvas canvas) {
        Rect screen = getCropRect();
        canvas.save();
        canvas.clipRect(screen, Region.Op.DIFFERENCE);
        canvas.drawPaint(mDimPaint);
        canvas.restore();
        if (mCircle) {
            canvas.drawOval(new RectF(screen), mOutlinePaint);
        } else {
            canvas.drawRect(screen, mOutlinePaint);
        }
    }

    /** Which part of the frame a touch at (x, y) in view pixels grabs. */
    int getHit(float x, float y) {
        Rect r = getCropRect();
        boolean verticalCheck = (y >= r.top - HYSTERESIS) && (y < r.bottom + HYSTERESIS);
        boolean horizCheck = (x >= r.left - HYSTERESIS) && (x < r.right + HYSTERESIS);
        int edges = GROW_NONE;
        if (Math.abs(r.left - x) < HYSTERESIS && verticalCheck) edges |= GROW_LEFT;
        if (Math.abs(r.right - x) < HYSTERESIS && verticalCheck) edges |= GROW_RIGHT;
        if (Math.abs(r.top - y) < HYSTERESIS && horizCheck) edges |= GROW_TOP;
        if (Math.abs(r.bottom - y) < HYSTERESIS && horizCheck) edges |= GROW_BOTTOM;
        if (edges == GROW_NONE && r.contains((int) x, (int) y)) edges = MOVE;
        return edges;
    }

    /** Moves or resizes the frame by a drag of (dx, dy) view pixels on the part hit. */
    void handleMotion(int edge, float dx, float dy) {
        float scale = mMatrix.mapRadius(1f);
        dx /= scale;
        dy /= scale;
        if (edge == MOVE) {
            dx = Math.max(mImageRect.left - mCropRect.left, Math.min(mImageRect.right - mCropRect.right, dx));
            dy = Math.max(mImageRect.top - mCropRect.top, Math.min(mImageRect.bottom - mCropRect.bottom, dy));
            mCropRect.offset(dx, dy);
        } else {
            if ((edge & GROW_LEFT) != 0) mCropRect.left = clamp(mCropRect.left + dx, mImageRect.left, mCropRect.right - MIN_SIZE);
            if ((edge & GROW_RIGHT) != 0) mCropRect.right = clamp(mCropRect.right + dx, mCropRect.left + MIN_SIZE, mImageRect.right);
            if ((edge & GROW_TOP) != 0) mCropRect.top = clamp(mCropRect.top + dy, mImageRect.top, mCropRect.bottom - MIN_SIZE);
            if ((edge & GROW_BOTTOM) != 0) mCropRect.bottom = clamp(mCropRect.bottom + dy, mCropRect.top + MIN_SIZE, mImageRect.bottom);
        }
        mContext.invalidate();
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }
}

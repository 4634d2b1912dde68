package com.cyvoria.eReader.view;

import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Touch handling of the image note viewer: pinch zooms the image between its fitted size and
 * MAX_SCALE times that, a drag moves a zoomed image, a double tap returns to the fitted size and
 * a single tap is reported. The listener hears when the image is back at its original size, is
 * being zoomed, or has reached the largest size.
 */
public class imageNoteGestureFilter implements View.OnTouchListener {

    public interface imageZoomInListener {
        void onOriginalSize();

        void onZooming();

        void onMaxSize();

        void onSingleTap(boolean click);
    }

    static final float MAX_SCALE = 4f;

    private final ImageView mImageView;
    private final imageZoomInListener mListener;
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    private final Matrix mBaseMatrix = new Matrix();
    private final Matrix mZoomMatrix = new Matrix();
    private float mScale = 1f;

    public imageNoteGestureFilter(ImageView imageView, imageZoomInListener listener) {
        mImageView = imageView;
        mListener = listener;
        mScaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mListener != null) mListener.onSingleTap(true);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                zoomBy(1f / mScale, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (mScale > 1f) {
                    mZoomMatrix.postTranslate(-distanceX, -distanceY);
                    apply();
                }
                return true;
            }
        });
    }

    /** The current zoom, 1 being the fitted size. */
    float getScale() {
        return mScale;
    }

    void zoomBy(float factor, float focusX, float focusY) {
        if (mScale == 1f) {
            // Zooming starts from the fitted image the view shows now.
            mBaseMatrix.set(mImageView.getImageMatrix());
            mZoomMatrix.reset();
        }
        float newScale = Math.max(1f, Math.min(MAX_SCALE, mScale * factor));
        factor = newScale / mScale;
        mScale = newScale;
        if (mScale == 1f) {
            mZoomMatrix.reset();
        } else {
            mZoomMatrix.postScale(factor, factor, focusX, focusY);
        }
        apply();
        if (mListener == null) return;
        if (mScale == 1f) {
            mListener.onOriginalSize();
        } else if (mScale >= MAX_SCALE) {
            mListener.onMaxSize();
        } else {
            mListener.onZooming();
        }
    }

    private void apply() {
        if (mScale == 1f) {
            mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            return;
        }
        Matrix m = new Matrix(mBaseMatrix);
        m.postConcat(mZoomMatrix);
        mImageView.setScaleType(ImageView.ScaleType.MATRIX);
        mImageView.setImageMatrix(m);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }
}

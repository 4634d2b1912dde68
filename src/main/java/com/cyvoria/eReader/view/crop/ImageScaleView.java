package com.cyvoria.eReader.view.crop;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.cyvoria.eReader.R;

/**
 * A cover image that fills its view: the image is scaled to cover both sides and cut at the
 * bottom or right (its top-left part stays in view), as article and module covers want.
 * matrixType 1 centres the cut instead.
 */
public class ImageScaleView extends AppCompatImageView {
    public static final int MATRIX_TOP_CROP = 0;
    public static final int MATRIX_CENTER_CROP = 1;

    private int mMatrixType = MATRIX_TOP_CROP;

    public ImageScaleView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public ImageScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageScaleView);
        try {
            mMatrixType = a.getInt(R.styleable.ImageScaleView_matrixType, MATRIX_TOP_CROP);
        } finally {
            a.recycle();
        }
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        updateMatrix(r - l, b - t);
        return changed;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix(getWidth(), getHeight());
    }

    private void updateMatrix(int viewWidth, int viewHeight) {
        Drawable drawable = getDrawable();
        if (drawable == null || viewWidth <= 0 || viewHeight <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float dw = drawable.getIntrinsicWidth();
        float dh = drawable.getIntrinsicHeight();
        float scale = Math.max(viewWidth / dw, viewHeight / dh);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        if (mMatrixType == MATRIX_CENTER_CROP) {
            matrix.postTranslate((viewWidth - dw * scale) / 2f, (viewHeight - dh * scale) / 2f);
        }
        setImageMatrix(matrix);
    }
}

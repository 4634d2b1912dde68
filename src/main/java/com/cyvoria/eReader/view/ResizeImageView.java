/*
 * An ImageView that sizes itself from its width. With a drawable, the height follows the
 * drawable's aspect ratio, and the stored minimums stand in when width or height comes out below
 * 1. Without a drawable, it measures to the minimums, and a positive measured width replaces
 * minWidth for later passes.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ResizeImageView extends ImageView {
    /**
     * -1 means unset; onMeasure reads both as fallbacks, and the setters store values as given.
     */
    private int minWidth = -1;
    private int minHeight = -1;

    public ResizeImageView(Context context) {
        super(context);
        init(context);
    }

    public ResizeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ResizeImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
    }

    public void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
    }

    public void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final Drawable drawable = getDrawable();
        if (drawable != null) {
            int discoveredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            // A zero spec size falls back to minWidth, which may still be -1.
            if (discoveredWidth < 1) discoveredWidth = minWidth;
            // Height follows the drawable's aspect ratio at the measured width.
            final int discoveredHeight = (int) Math.ceil((float) discoveredWidth * (float) drawable.getIntrinsicHeight()
                    / (float) drawable.getIntrinsicWidth());
            // For example, width 300 with a 200x100 drawable gives ceil(300*100/200) = 150.
            setMeasuredDimension(discoveredWidth, discoveredHeight < 1 ? minHeight : discoveredHeight);

        } else {
            int w = widthMeasureSpec;
            int h = heightMeasureSpec;

            // w and h are raw measure specs here and are replaced by the minimums only when either
            // is 0; h is not read afterwards.
            if (w == 0 || h == 0) {
                w = Math.max(Math.round(minWidth), 0);
                h = Math.round(minHeight);
            }

            // getSize masks off the mode bits, so a small positive minimum passes through
            // unchanged.
            w = MeasureSpec.getSize(w);

            if (w > 0) {
                // Remembering this width keeps it for later passes that have no usable spec.
                minWidth = w;
            }

            // The height here is always minHeight, which is -1 unless setMinHeight was called.
            this.setMeasuredDimension(Math.max(minWidth, 0), minHeight);
        }
    }
}

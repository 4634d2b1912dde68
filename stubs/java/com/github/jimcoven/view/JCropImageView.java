/*
 * Stand-in for com.github.jimcoven.view.JCropImageView (served by no registry here): an ImageView
 * that fills its whole box with the image, keeping the image's proportions and cropping what
 * overflows, so book covers of any shape fill their slots.
 */
package com.github.jimcoven.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class JCropImageView extends ImageView {

    public JCropImageView(Context context) {
        this(context, null);
    }

    public JCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }
}

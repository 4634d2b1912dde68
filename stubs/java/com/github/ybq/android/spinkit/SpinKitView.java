/*
 * Stand-in for com.github.ybq.android.spinkit.SpinKitView (Android-SpinKit, served by no registry
 * here): a loading indicator, here the framework's indeterminate spinning ProgressBar.
 */
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SpinKitView extends ProgressBar {

    public SpinKitView(Context context) {
        this(context, null);
    }

    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}

/*
 * Stand-in for com.sunfusheng.marqueeview.MarqueeView (served by no registry here): one line of
 * text that scrolls sideways without end when it is wider than the view, through the framework
 * TextView's own marquee.
 */
package com.sunfusheng.marqueeview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueeView extends TextView {

    public MarqueeView(Context context) {
        this(context, null);
    }

    public MarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setMarqueeRepeatLimit(-1);
    }

    /** Shows the text and starts it scrolling. */
    public void startWithText(String text) {
        setText(text);
        // The framework marquee runs only while the view is selected.
        setSelected(true);
    }
}

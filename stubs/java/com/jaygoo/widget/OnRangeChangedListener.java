/*
 * Stand-in for com.jaygoo.widget.OnRangeChangedListener (RangeSeekBar, served by no registry
 * here): what RangeSeekBar reports to.
 */
package com.jaygoo.widget;

public interface OnRangeChangedListener {

    /** The thumb moved; isFromUser is true only for a drag, not for setProgress. */
    void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser);

    void onStartTrackingTouch(RangeSeekBar view, boolean isLeft);

    void onStopTrackingTouch(RangeSeekBar view, boolean isLeft);
}

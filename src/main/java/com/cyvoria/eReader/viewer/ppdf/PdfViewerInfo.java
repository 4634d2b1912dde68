package com.cyvoria.eReader.viewer.ppdf;

import android.graphics.Point;
import android.graphics.PointF;

/**
 * The visible part of a zoomed page: the zoom relative to fit, the page coordinates of the view's
 * top left corner and the size of the visible area.
 */
public class PdfViewerInfo {
    private float scaleRatio = 1.0f;
    private final PointF leftTop = new PointF();
    private final Point viewSize = new Point();

    public void setScale(float ratio) {
        scaleRatio = ratio;
    }

    public void pan(float x, float y) {
        leftTop.set(x, y);
    }

    public void setViewSize(int width, int height) {
        viewSize.set(width, height);
    }

    public float getScaleRatio() {
        return scaleRatio;
    }

    public PointF getLeftTop() {
        return leftTop;
    }

    public Point getViewSize() {
        return viewSize;
    }
}

/*
 * Stand-in for org.achartengine.renderer.SimpleSeriesRenderer (AChartEngine, served by no registry
 * here): how one value of a chart is drawn, here its colour.
 */
package org.achartengine.renderer;

import android.graphics.Color;

public class SimpleSeriesRenderer {

    private int color = Color.BLUE;

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}

/*
 * Stand-in for org.achartengine.ChartFactory (AChartEngine, served by no registry here): makes the
 * view of a chart.
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

public class ChartFactory {

    /** A pie chart of the series, drawn as the renderer says; both stay live for repaint(). */
    public static GraphicalView getPieChartView(Context context, CategorySeries series, DefaultRenderer renderer) {
        return new GraphicalView(context, series, renderer);
    }
}

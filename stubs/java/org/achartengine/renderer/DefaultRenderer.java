/*
 * Stand-in for org.achartengine.renderer.DefaultRenderer (AChartEngine, served by no registry
 * here): the look of a whole chart, with one SimpleSeriesRenderer per value. The chart view here
 * draws no legend, no labels and offers no zoom or pan, so the setters for those only accept the
 * "off" the app gives them.
 */
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

public class DefaultRenderer {

    private final List<SimpleSeriesRenderer> renderers = new ArrayList<>();
    private String chartTitle = "";
    private float chartTitleTextSize = 15;
    private float startAngle = 0;

    public synchronized void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public synchronized void removeAllRenderers() {
        renderers.clear();
    }

    public synchronized SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.isEmpty() ? null : renderers.get(index % renderers.size());
    }

    public void setChartTitle(String title) {
        chartTitle = title;
    }

    public String getChartTitle() {
        return chartTitle;
    }

    public void setChartTitleTextSize(float size) {
        chartTitleTextSize = size;
    }

    public float getChartTitleTextSize() {
        return chartTitleTextSize;
    }

    /** The angle, in degrees clockwise from three o'clock, at which the first slice starts. */
    public void setStartAngle(float angle) {
        startAngle = angle;
    }

    public float getStartAngle() {
        return startAngle;
    }

    public void setShowLegend(boolean show) {
    }

    public void setShowLabels(boolean show) {
    }

    public void setZoomButtonsVisible(boolean visible) {
    }

    public void setZoomEnabled(boolean enabled) {
    }

    public void setExternalZoomEnabled(boolean enabled) {
    }

    public void setPanEnabled(boolean enabled) {
    }

    public void setInScroll(boolean inScroll) {
    }
}

/*
 * Stand-in for org.achartengine.GraphicalView (AChartEngine, served by no registry here): the view
 * a chart is drawn in, here a pie chart with its title above it. Each value gets a slice in
 * proportion to its share of the total, coloured by its renderer.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class GraphicalView extends View {

    private final CategorySeries series;
    private final DefaultRenderer renderer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF pie = new RectF();

    GraphicalView(Context context, CategorySeries series, DefaultRenderer renderer) {
        super(context);
        this.series = series;
        this.renderer = renderer;
    }

    /** Draws the chart again from the series and renderer as they are now. */
    public void repaint() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float titleHeight = 0;
        String title = renderer.getChartTitle();
        if (title != null && !title.isEmpty()) {
            paint.setColor(0xFF000000);
            paint.setTextSize(renderer.getChartTitleTextSize());
            paint.setTextAlign(Paint.Align.CENTER);
            titleHeight = renderer.getChartTitleTextSize() * 1.5f;
            canvas.drawText(title, getWidth() / 2f, renderer.getChartTitleTextSize(), paint);
        }
        double total = 0;
        int count = series.getItemCount();
        for (int i = 0; i < count; i++) {
            total += series.getValue(i);
        }
        if (total <= 0) {
            return;
        }
        float size = Math.min(getWidth(), getHeight() - titleHeight) * 0.9f;
        float left = (getWidth() - size) / 2f;
        float top = titleHeight + (getHeight() - titleHeight - size) / 2f;
        pie.set(left, top, left + size, top + size);
        float angle = renderer.getStartAngle();
        for (int i = 0; i < count; i++) {
            float sweep = (float) (series.getValue(i) / total * 360);
            SimpleSeriesRenderer slice = renderer.getSeriesRendererAt(i);
            paint.setColor(slice == null ? 0xFF808080 : slice.getColor());
            canvas.drawArc(pie, angle, sweep, true, paint);
            angle += sweep;
        }
    }
}

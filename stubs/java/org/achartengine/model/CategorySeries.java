/*
 * Stand-in for org.achartengine.model.CategorySeries (AChartEngine, served by no registry here):
 * the named values of a pie chart, in the order they were added.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class CategorySeries {

    private final List<String> categories = new ArrayList<>();
    private final List<Double> values = new ArrayList<>();

    /** The title names the series; the pie chart shows only its values. */
    public CategorySeries(String title) {
    }

    public synchronized void add(String category, double value) {
        categories.add(category);
        values.add(value);
    }

    public synchronized void clear() {
        categories.clear();
        values.clear();
    }

    public synchronized int getItemCount() {
        return values.size();
    }

    /** The value at index, read by the chart as it draws. */
    public synchronized double getValue(int index) {
        return values.get(index);
    }
}

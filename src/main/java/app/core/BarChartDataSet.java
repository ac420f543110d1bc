/*
 * Holds the bars, the set's label and the drawing options colors and drawValues. BarChartView asks
 * it for each bar's color and for the highest value, and both answers are computed on every call.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The bars of a chart with one color per bar, in the entries' order; when there are fewer colors
 * than bars the colors repeat.
 */
public class BarChartDataSet {
    final List<BarChartEntry> entries;
    final String label;
    public List<Integer> colors = new ArrayList<>();
    /** Whether each bar's value is written above it. */
    public boolean drawValues = true;

    public BarChartDataSet(List<BarChartEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    final int colorAt(int index) {
        // No colors gives the default color; otherwise the index wraps, e.g. three colors and
        // index 4 give colors.get(1).
        return colors.isEmpty() ? 0xFF07A3B1 : colors.get(index % colors.size());
    }

    final float maxValue() {
        // Starts at 0, so with no entries or only negative values the result is 0.
        float max = 0f;
        for (BarChartEntry entry : entries) {
            max = Math.max(max, entry.value);
        }
        return max;
    }
}

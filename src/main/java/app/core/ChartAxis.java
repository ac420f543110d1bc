/*
 * Plain settings read by the chart; format is the one place where axis values become label text.
 */
package app.core;

/**
 * A vertical axis of a BarChartView. The axis runs from minimumValue to the highest bar.
 */
public class ChartAxis {
    public float minimumValue = 0f;
    public int axisLineColor = 0xFF888888;
    public int labelTextColor = 0xFF000000;
    public boolean gridLinesEnabled = true;
    public boolean drawLabels = true;
    /** Null draws the plain number. */
    public AxisLabelFormatter valueFormatter;

    final String format(float value) {
        // Without a formatter, Float.toString is used, so 2.5f shows as "2.5" and 3f shows as
        // "3.0".
        return valueFormatter != null ? valueFormatter.formatLabel(value) : Float.toString(value);
    }
}

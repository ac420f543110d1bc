/*
 * One-method interface that maps a float axis value to its label string.
 */
package app.core;

/**
 * Turns an axis value of a BarChartView into the label drawn beside the axis.
 */
public interface AxisLabelFormatter {
    String formatLabel(float value);
}

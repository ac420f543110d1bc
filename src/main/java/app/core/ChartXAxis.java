/*
 * Plain settings of the x axis: grid lines and labels are on and the axis is at the top unless
 * changed.
 */
package app.core;

/**
 * The horizontal axis of a BarChartView, drawn at the top or the bottom of the bars.
 */
public class ChartXAxis {
    public enum Position {
        TOP,
        BOTTOM
    }

    public boolean showGridLines = true;
    public boolean showLabels = true;
    public Position position = Position.TOP;
}

/*
 * A bar's value and its x slot, both final once built.
 */
package app.core;

/**
 * One bar of a BarChartView: its height and its position on the x axis.
 */
public class BarChartEntry {
    final float value;
    final int xIndex;

    public BarChartEntry(float value, int xIndex) {
        this.value = value;
        this.xIndex = xIndex;
    }
}

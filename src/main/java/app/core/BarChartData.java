/*
 * Final fields pairing the x labels with the bar data set, read directly by BarChartView when it
 * draws.
 */
package app.core;

/**
 * What a BarChartView shows: one label per x position and the data set of bars.
 */
public class BarChartData {
    final String[] xLabels;
    final BarChartDataSet dataSet;

    public BarChartData(String[] xLabels, BarChartDataSet dataSet) {
        this.xLabels = xLabels;
        this.dataSet = dataSet;
    }
}

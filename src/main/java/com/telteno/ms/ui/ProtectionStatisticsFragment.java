/*
 * Shows a statistics screen with two optional cards, one for device scanning and one for browsing
 * protection, each with a 30-day bar chart and running totals. onViewCreated hides the card of any
 * feature that is off, binds and styles the other cards, fills in the date range labels and then
 * asks the local stats manager to load data, with this fragment as callback. Results arrive in
 * onStatisticsLoaded, which moves to the UI thread, turns each day into one bar colored by
 * severity, sums counters into the text labels and passes the bars to populateChart. A card's
 * chart and text fields stay null when its feature is off, and a null chart makes the callback
 * skip that card.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.tracking.local.AvDayResult;
import com.telteno.ms.tracking.local.BpDayResult;
import com.telteno.ms.tracking.local.LocalStatsManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import app.core.AxisLabelFormatter;
import app.core.BarChartData;
import app.core.BarChartDataSet;
import app.core.BarChartEntry;
import app.core.BarChartView;
import app.core.ChartAxis;
import app.core.ChartColors;
import app.core.ChartXAxis;
import app.core.ProtectionFeature;
import app.core.ProtectionManager;

public class ProtectionStatisticsFragment extends Fragment implements LocalStatsManager.ICallBack {

    //region Scanning UI Components
    private BarChartView avChart;
    /**
     * Bound together with avChart in onViewCreated, so a non-null avChart means these labels are
     * set too.
     */
    private TextView avTotalText;
    private TextView avInfectedText;
    private TextView avSuspiciousText;
    //endregion

    //region Browsing Protection UI Components
    private BarChartView bpChart;
    /**
     * Bound together with bpChart, so the callback's null check on bpChart also covers these
     * labels.
     */
    private TextView bpTotalText;
    private TextView bpBlockedText;
    //endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.protection_statistics_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Resources res = getResources();
        // With a multiply of 0 and the given add color, every pixel's RGB becomes that color while
        // alpha is kept, so each icon turns into a flat silhouette in one tint.
        LightingColorFilter blueFilter = new LightingColorFilter(0x000000, 0xFF07A3B1);

        final boolean isAvEnabled = ProtectionFeature.ANTI_VIRUS.isResourceEnabled(getActivity());
        if (!isAvEnabled) {
            // Hide it if the scanning feature is off.
            view.findViewById(R.id.antivirus).setVisibility(View.GONE);
        } else {
            // Antivirus card.
            avChart = (BarChartView) view.findViewById(R.id.av_statistics_chart);
            avTotalText = (TextView) view.findViewById(R.id.av_total_scan);
            avInfectedText = (TextView) view.findViewById(R.id.av_infected);
            avSuspiciousText = (TextView) view.findViewById(R.id.av_suspicious);

            // Styling happens before any data exists, so the chart shows its no-data text until
            // the callback fills it.
            styleChart(avChart);

            // Tint the icon.
            ImageView icon = (ImageView) view.findViewById(R.id.av_icon);
            icon.setColorFilter(blueFilter);
        }

        final boolean isBpEnabled = ProtectionFeature.BROWSING_PROTECTION.isResourceEnabled(getActivity());
        if (!isBpEnabled) {
            // Hide it if the browsing protection is off.
            view.findViewById(R.id.browsing_protection).setVisibility(View.GONE);
        } else {
            // Web protection card.
            bpChart = (BarChartView) view.findViewById(R.id.bp_statistics_chart);
            bpTotalText = (TextView) view.findViewById(R.id.bp_total_detected);
            bpBlockedText = (TextView) view.findViewById(R.id.bp_blocked_text);

            styleChart(bpChart);

            // Tint the icon.
            ImageView icon = (ImageView) view.findViewById(R.id.bp_icon);
            icon.setColorFilter(blueFilter);
        }

        // Loading starts only when at least one card is visible. The range labels of both cards
        // are still set even if one card is hidden, because hiding only changes the card's
        // visibility and its child views still exist.
        if (avChart != null || bpChart != null) {
            // Set the date ranges of both cards.
            Calendar cal = Calendar.getInstance();
            java.text.DateFormat formatter = new SimpleDateFormat("MMM d");
            String to = formatter.format(cal.getTime());
            // Moving back 29 days makes both ends count, so the labels span 30 calendar days,
            // today included.
            cal.add(Calendar.DATE, -29);
            String from = formatter.format(cal.getTime());

            String dateRange = String.format("%s - %s", from, to);

            ((TextView) view.findViewById(R.id.av_range)).setText(dateRange);
            ((TextView) view.findViewById(R.id.av_range_left)).setText(from);
            ((TextView) view.findViewById(R.id.av_range_right)).setText(to);
            ((TextView) view.findViewById(R.id.bp_range_left)).setText(from);
            ((TextView) view.findViewById(R.id.bp_range_right)).setText(to);

            ProtectionManager.getInstance();
            // This fragment is the callback, so onStatisticsLoaded may run later, after the view
            // or activity is gone.
            ProtectionManager.getLocalStatsManager().loadStatistics(this);
        }
    }

    /**
     * Turns off the grid, zoom, shadows, touch, description and legend, so the chart is display
     * only. It also sets up the axes and the placeholder text.
     */
    private void styleChart(BarChartView c) {
        c.setDrawGridBackground(false);
        c.setDoubleTapToZoomEnabled(false);
        c.setPinchZoom(false);
        c.setDrawBarShadow(false);
        c.setTouchEnabled(false);
        c.setDescription(null);
        c.getLegend().enabled = false;

        Resources res = getResources();

        // Left axis.
        ChartAxis leftAxis = c.getLeftAxis();
        // Pins the scale at zero so bar heights are in proportion to their counts.
        leftAxis.minimumValue = 0f;
        leftAxis.axisLineColor = 0xFF07A3B1;

        // Right axis.
        ChartAxis rightAxis = c.getRightAxis();
        rightAxis.labelTextColor = 0xFF07A3B1;
        rightAxis.axisLineColor = 0xFF07A3B1;
        rightAxis.gridLinesEnabled = false;
        rightAxis.drawLabels = true;
        // Rounds each tick value to a whole number, for example 2.6 becomes "3" and 2.4 becomes
        // "2", since the counts are integers.
        rightAxis.valueFormatter = new AxisLabelFormatter() {
            @Override
            public final String formatLabel(float v) {
                return Integer.toString(Math.round(v));
            }
        };

        // X axis
        ChartXAxis xAxis = c.getXAxis();
        xAxis.showGridLines = false;
        xAxis.showLabels = true;
        xAxis.position = ChartXAxis.Position.BOTTOM;
        // Shown until populateChart sets data.
        c.setNoDataText("Loading…");
    }

    /**
     * Wraps the entries and their per-bar colors in a data set with value labels turned off, then
     * sets the data and redraws. The colors array must match the entries in order, since the color
     * at index i paints the bar at x index i.
     */
    private static void populateChart(List<BarChartEntry> entries, int[] colors, BarChartView chart) {
        BarChartDataSet set = new BarChartDataSet(entries, "");
        set.colors = ChartColors.toColorList(colors);
        set.drawValues = false;
        // One empty label per entry, so the x axis takes its size from the data but draws no text
        // under the bars.
        String[] axisLabels = new String[entries.size()];
        for (int j = 0; j < axisLabels.length; j++) {
            axisLabels[j] = "";
        }
        BarChartData data = new BarChartData(axisLabels, set);
        chart.setData(data);
        chart.refreshChart();
    }

    @Override
    public final void onStatisticsLoaded(final AvDayResult[] avResults, final BpDayResult[] bpResults) {
        Activity myActivity = getActivity();

        // Drops the result if the fragment has been detached before the callback arrives, since
        // getResources and getString need an attached activity.
        if (myActivity == null || !this.isAdded()) {
            return;
        }

        // Run all UI related actions on the UI thread.
        myActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || !isAdded()) {
                    // This check has to be made again, in case the activity was destroyed when this Runnable
                    // was queued.
                    return;
                }

                // AV
                if (avChart != null && avResults != null) {
                    // Each array element becomes one bar, with the element's index as its x
                    // position, so the order of the array sets the order of the bars.
                    List<BarChartEntry> entries = new LinkedList<>();
                    int[] colors = new int[avResults.length];
                    Resources res = getResources();
                    int totalScans = 0;
                    int totalVirii = 0;
                    int totalRemoved = 0;
                    for (int i = 0; i < avResults.length; i++) {
                        AvDayResult dayResult = avResults[i];
                        int scans = dayResult.scanCount;
                        int removed = dayResult.removedCount;
                        int threats = dayResult.threatCount;
                        totalScans += scans;
                        totalRemoved += removed;
                        totalVirii += threats;
                        entries.add(new BarChartEntry(scans, i));
                        // Severity priority: any removed item paints the bar red, otherwise any
                        // threat paints it orange, otherwise it stays neutral. For example, a day
                        // with 5 scans, 2 threats and 0 removed gives an orange bar of height 5.
                        int r = R.color.chart_neutral;
                        if (removed > 0) {
                            r = R.color.chart_red;
                        } else if (threats > 0) {
                            r = R.color.chart_orange;
                        }
                        colors[i] = res.getColor(r);
                    }

                    avTotalText.setText(getString(R.string.scanned, totalScans));

                    avInfectedText.setText(getString(R.string.infected, totalVirii));
                    // The suspicious label shows the sum of removedCount over all days.
                    avSuspiciousText.setText(getString(R.string.suspicious, totalRemoved));

                    populateChart(entries, colors, avChart);
                }

                // Browsing Protection
                if (bpChart != null && bpResults != null) {
                    // Same pattern as the scanning card: bar height is the day's warning count,
                    // and the bar turns red when that day has any block.
                    List<BarChartEntry> entries = new LinkedList<>();
                    int[] colors = new int[bpResults.length];
                    Resources res = getResources();
                    int totalDetected = 0;
                    int totalBlocked = 0;
                    for (int i = 0; i < bpResults.length; i++) {
                        BpDayResult dayResult = bpResults[i];
                        int detected = dayResult.warningCount;
                        int blocked = dayResult.blockCount;
                        totalDetected += detected;
                        totalBlocked += blocked;
                        entries.add(new BarChartEntry(detected, i));
                        int r = R.color.chart_neutral;
                        if (blocked > 0) {
                            r = R.color.chart_red;
                        }
                        colors[i] = res.getColor(r);
                    }

                    bpTotalText.setText(getString(R.string.detected, totalDetected));
                    bpBlockedText.setText(getString(R.string.blocked, totalBlocked));

                    populateChart(entries, colors, bpChart);
                }
            }
        });
    }
}

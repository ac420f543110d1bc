/*
 * Draws a bar chart straight onto the Canvas in onDraw, from the data given to setData and from
 * the settings objects that the getters hand out. Setters only store values; nothing is redrawn
 * until refreshChart invalidates the view. Each draw works out the plot rectangle from padding and
 * text size, splits its width into equal slots, scales each bar between the left axis' minimum and
 * the highest value, then draws axes, labels, legend, description and grid lines over the bars.
 */
package app.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A display-only bar chart: one bar per entry, scaled between the left axis' minimum and the
 * highest bar, with the axes and labels its settings ask for. Until data is set it shows the
 * no-data text.
 */
public class BarChartView extends View {

    /**
     * The chart's legend (the data set's label above the bars), drawn while enabled.
     */
    public static class Legend {
        public boolean enabled = true;
    }

    /**
     * These settings objects are handed out by the getters and changed by callers; onDraw reads
     * their current values on every draw.
     */
    private final Legend legend = new Legend();
    private final ChartAxis leftAxis = new ChartAxis();
    private final ChartAxis rightAxis = new ChartAxis();
    private final ChartXAxis xAxis = new ChartXAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarChartData data;
    /**
     * Empty by default, so nothing is visible without data until setNoDataText is called.
     */
    private String noDataText = "";
    /**
     * While null no description is drawn.
     */
    private String description;
    private boolean drawGridBackground = true;
    private boolean drawBarShadow = true;
    private boolean touchEnabled = true;

    public BarChartView(Context context) {
        super(context);
    }

    public BarChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    /** Zooming is not offered by this chart; the setting is accepted and has nothing to turn off. */
    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    /** See setDoubleTapToZoomEnabled. */
    public void setPinchZoom(boolean enabled) {
    }

    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDescription(String text) {
        description = text;
    }

    public Legend getLegend() {
        return legend;
    }

    public ChartAxis getLeftAxis() {
        return leftAxis;
    }

    public ChartAxis getRightAxis() {
        return rightAxis;
    }

    public ChartXAxis getXAxis() {
        return xAxis;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    /**
     * Only stores the data; the chart changes once refreshChart or another invalidation redraws
     * it.
     */
    public void setData(BarChartData data) {
        this.data = data;
    }

    /** Draws the chart again with the current data and settings. */
    public void refreshChart() {
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When touch is disabled this returns false, so the view consumes no touch events.
        return touchEnabled && super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 12 scaled by the screen density, e.g. density 2 gives 24 px text.
        float textSize = 12f * getResources().getDisplayMetrics().density;
        paint.setTextSize(textSize);
        if (data == null || data.dataSet.entries.isEmpty()) {
            paint.setColor(Color.GRAY);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        BarChartDataSet set = data.dataSet;
        // Room for the right axis' labels and, at the bottom or top, the x axis' labels.
        float right = getWidth() - getPaddingRight() - (rightAxis.drawLabels ? paint.measureText(rightAxis.format(set.maxValue())) + textSize / 2 : 0);
        float left = getPaddingLeft();
        // One text line is left above the plot for the legend and description, which are drawn at
        // top - 2.
        float top = getPaddingTop() + textSize;
        float bottom = getHeight() - getPaddingBottom() - (xAxis.showLabels ? textSize * 1.5f : 0);
        if (drawGridBackground) {
            paint.setColor(0xFFF0F0F0);
            canvas.drawRect(left, top, right, bottom, paint);
        }
        float min = leftAxis.minimumValue;
        // max is at least min + 1, so the divisor below is never 0: with min 0 and all values 0,
        // max becomes 1.
        float max = Math.max(set.maxValue(), min + 1f);
        // Slots follow the longer of labels and entries, e.g. 7 labels, 5 entries and a 700 px
        // plot give 7 slots of 100 px.
        int count = data.xLabels != null ? Math.max(data.xLabels.length, set.entries.size()) : set.entries.size();
        float slot = (right - left) / count;
        for (BarChartEntry entry : set.entries) {
            // The slot comes from xIndex, not list position, so entries sharing an xIndex are
            // drawn over each other.
            float x = left + slot * entry.xIndex;
            if (drawBarShadow) {
                paint.setColor(0x20000000);
                canvas.drawRect(x + slot * 0.1f, top, x + slot * 0.9f, bottom, paint);
            }
            // Color is also picked by xIndex, so the bar in slot 4 with three colors takes the
            // second color.
            paint.setColor(set.colorAt(entry.xIndex));
            // Height is linear in the value, e.g. top 20, bottom 220, min 0, max 50 and value 25
            // give barTop 120; bars span the middle 80% of the slot.
            float barTop = bottom - (bottom - top) * (entry.value - min) / (max - min);
            canvas.drawRect(x + slot * 0.1f, barTop, x + slot * 0.9f, bottom, paint);
            if (set.drawValues) {
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(leftAxis.format(entry.value), x + slot / 2, barTop - 2, paint);
            }
        }
        paint.setColor(leftAxis.axisLineColor);
        canvas.drawLine(left, top, left, bottom, paint);
        paint.setColor(rightAxis.axisLineColor);
        canvas.drawLine(right, top, right, bottom, paint);
        // Either axis' grid setting draws the same single line along the top of the plot.
        if (rightAxis.gridLinesEnabled || leftAxis.gridLinesEnabled) {
            paint.setColor(0x40888888);
            canvas.drawLine(left, top, right, top, paint);
        }
        if (rightAxis.drawLabels) {
            paint.setColor(rightAxis.labelTextColor);
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(rightAxis.format(max), right + textSize / 4, top + textSize / 2, paint);
            canvas.drawText(rightAxis.format(min), right + textSize / 4, bottom, paint);
        }
        // The x axis line sits at the bottom for BOTTOM and at the top for any other position,
        // while its labels are always drawn below the plot.
        float axisY = xAxis.position == ChartXAxis.Position.BOTTOM ? bottom : top;
        paint.setColor(leftAxis.axisLineColor);
        canvas.drawLine(left, axisY, right, axisY, paint);
        if (xAxis.showLabels && data.xLabels != null) {
            paint.setColor(leftAxis.labelTextColor);
            paint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < data.xLabels.length; i++) {
                // Label i is centred in slot i, so it lines up with the entry whose xIndex is i.
                canvas.drawText(data.xLabels[i], left + slot * i + slot / 2, bottom + textSize * 1.2f, paint);
            }
        }
        if (legend.enabled && set.label != null && set.label.length() > 0) {
            paint.setColor(set.colorAt(0));
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(set.label, left, top - 2, paint);
        }
        if (description != null) {
            paint.setColor(Color.GRAY);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, right, top - 2, paint);
        }
        if (xAxis.showGridLines) {
            paint.setColor(0x40888888);
            // count - 1 lines, one at each boundary between slots.
            for (int i = 1; i < count; i++) {
                canvas.drawLine(left + slot * i, top, left + slot * i, bottom, paint);
            }
        }
    }
}

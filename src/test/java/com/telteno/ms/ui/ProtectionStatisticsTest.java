/*
 * Feeds the statistics a real scan of two infected files from AntiVirusScreensTest, plus two
 * tracked scan starts. It then opens ProtectionStatisticsActivity and reads the counts and the
 * chart from its dialog fragment. The dialog fills its counts asynchronously, so the test polls
 * for up to ten seconds, with 50 ms sleeps and a main looper idle on each pass. The chart is drawn
 * onto a plain Canvas, whose shadow records each rectangle with its paint.
 */
package com.telteno.ms.ui;

import static com.telteno.ms.ui.AntiVirusScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Canvas;
import android.view.View;

import com.telteno.ms.R;
import com.telteno.ms.tracking.TrackingHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;

/**
 * The protection statistics; a class of its own, as the scanner and the statistics keep what they
 * counted for the rest of the process.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtectionStatisticsTest {
    /**
     * Holds the files that are scanned, and is deleted when each test ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The scans tracked so far appear as the antivirus card's counts and bars;
     * so do the two infections a scan found.
     */
    @Test
    public void statisticsShowTheScansAndInfectionsRecordedSoFar() throws Exception {
        // Only the scan's recorded results are needed, so the screen it ran on is destroyed at
        // once.
        AntiVirusScreensTest.scanTwoEicarFiles(app, folder).destroy();
        // The two tracking calls a manual and a scheduled scan make when they start.
        TrackingHelper.getInstance().track(8, "manual");
        TrackingHelper.getInstance().track(8, "scheduled");

        ProtectionStatisticsActivity activity = Robolectric.buildActivity(ProtectionStatisticsActivity.class).setup().get();
        View root = null;
        long end = System.currentTimeMillis() + 10000;
        // The loop stops once the total scan text is non-empty or the ten-second deadline passes.
        while ((root == null || text(root, R.id.av_total_scan).isEmpty()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            // The fragment is looked up on every pass, because it may only be added after setup
            // returns.
            root = ((android.support.v4.app.DialogFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag("protection_statistic_dialog")).getView();
        }
        assertEquals("Scanned: 2", text(root, R.id.av_total_scan));
        assertEquals("Infected: 2", text(root, R.id.av_infected));
        // One bar per day of the last 30, today's last: only today's has a height.
        Canvas canvas = new Canvas();
        root.findViewById(R.id.av_statistics_chart).draw(canvas);
        ShadowCanvas bars = shadowOf(canvas);
        // 30 rectangles drawn, one per day of the chart.
        assertEquals(30, bars.getRectPaintHistoryCount());
        // Index 29 is today, where the scans above were recorded, so its bar has a positive
        // height.
        assertTrue(bars.getDrawnRect(29).top < bars.getDrawnRect(29).bottom);
        // A day with infections found and none removed shows orange.
        assertEquals(app.getResources().getColor(R.color.chart_orange), bars.getDrawnRect(29).paint.getColor());
        // Index 0, the oldest day, has no data, so its top equals its bottom with a tolerance of
        // 0.
        assertEquals(bars.getDrawnRect(0).bottom, bars.getDrawnRect(0).top, 0f);
    }
}

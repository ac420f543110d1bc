/*
 * Counts events per calendar day in a shared preferences file, with keys made of the day's
 * eight-digit date, a dot and a field name. track and addInfection raise today's counters through
 * add, and loadStatistics reads the same keys back for a 30-day window that ends today. Writers
 * and the reader all synchronize on the manager instance, so a load never interleaves with an
 * update made through the same object. Both sides take the current day from today(), which can
 * follow an overridden clock.
 */
package com.telteno.ms.tracking.local;

import android.content.Context;
import android.content.SharedPreferences;

import com.telteno.ms.tracking.ITrackingHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import app.core.TimeTracker;

/**
 * The on-device tracker behind the protection statistics: it counts the tracked events that the
 * statistics show, per day, in a private preferences file, and hands out the last 30 days. Nothing
 * recorded here leaves the device, so it counts whether or not tracking is allowed.
 */
public class LocalStatsManager implements ITrackingHelper {

    /**
     * Receives the days of loadStatistics, oldest first and today last, on a worker thread.
     */
    public interface ICallBack {
        void onStatisticsLoaded(AvDayResult[] avResults, BpDayResult[] bpResults);
    }

    /**
     * Length of the window that loadStatistics returns: each array holds exactly this many
     * entries, and index 0 is DAYS - 1 days ago.
     */
    static final int DAYS = 30;
    /** Tracking ids counted here: a scan started (manual or scheduled), infections removed, a
     * page blocked, a browsing warning shown. */
    static final int EVENT_SCAN = 8;
    static final int EVENT_INFECTIONS_REMOVED = 21;
    static final int EVENT_BLOCK_PAGE = 11;
    static final int EVENT_WARNING_TOAST = 40;

    /**
     * One private file named local_stats, holding keys of the form date.field, where field is
     * scans, threats, removed, warnings or blocks.
     */
    private final SharedPreferences prefs;

    public LocalStatsManager(Context context) {
        prefs = context.getSharedPreferences("local_stats", Context.MODE_PRIVATE);
    }

    @Override
    public synchronized void track(int trackingId, Object... parameters) {
        // Any id not listed reaches the empty default and is ignored, so callers can pass every
        // tracked event here without filtering it first.
        switch (trackingId) {
            case EVENT_SCAN:
                add("scans", 1);
                break;
            case EVENT_INFECTIONS_REMOVED:
                add("removed", 1);
                break;
            case EVENT_BLOCK_PAGE:
                // A blocked page was also a detected one.
                add("blocks", 1);
                add("warnings", 1);
                break;
            case EVENT_WARNING_TOAST:
                add("warnings", 1);
                break;
            default:
        }
    }

    /**
     * Counts an infection that a scan found (ScanStatusBroadcaster reports each one).
     */
    public synchronized void addInfection() {
        add("threats", 1);
    }

    /**
     * Local statistics do not follow the user's tracking choice (see the class comment).
     */
    @Override
    public void setTrackingEnabled(boolean enabled) {
    }

    /**
     * Reads the last 30 days on a worker thread and hands them to the callback.
     */
    public void loadStatistics(final ICallBack callBack) {
        // The read runs on a new thread, and the callback is also invoked on that thread, so UI
        // code must post the results back to the main thread itself.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AvDayResult[] av = new AvDayResult[DAYS];
                BpDayResult[] bp = new BpDayResult[DAYS];
                Calendar day = today();
                // Steps back 29 days so that the loop ends on today: with DAYS = 30, i = 0 is 29
                // days ago and i = 29 is today.
                day.add(Calendar.DATE, -(DAYS - 1));
                // Holding the manager's lock stops track and addInfection from changing counters
                // during the read, so all 30 days come from one consistent snapshot.
                synchronized (LocalStatsManager.this) {
                    for (int i = 0; i < DAYS; i++) {
                        String key = dayKey(day);
                        av[i] = new AvDayResult();
                        // A missing key reads as 0, so a day with no events still produces a
                        // zeroed entry and never a null.
                        av[i].scanCount = prefs.getInt(key + ".scans", 0);
                        av[i].threatCount = prefs.getInt(key + ".threats", 0);
                        av[i].removedCount = prefs.getInt(key + ".removed", 0);
                        bp[i] = new BpDayResult();
                        bp[i].warningCount = prefs.getInt(key + ".warnings", 0);
                        bp[i].blockCount = prefs.getInt(key + ".blocks", 0);
                        // Calendar.add rolls over month and year ends, so the window can span
                        // them.
                        day.add(Calendar.DATE, 1);
                    }
                }
                // Called after the lock is released, so other threads can record events while the
                // callback runs.
                callBack.onStatisticsLoaded(av, bp);
            }
        }, "local stats").start();
    }

    /**
     * A read-modify-write of one counter, and every caller holds the instance lock, so two updates
     * made through this object cannot lose an increment. apply() updates the in-memory value at
     * once and writes to disk later, so the next getInt already sees the new count.
     */
    private void add(String field, int count) {
        String key = dayKey(today()) + "." + field;
        prefs.edit().putInt(key, prefs.getInt(key, 0) + count).apply();
    }

    /**
     * Today by the app's clock, which a fixed test time may override.
     */
    private static Calendar today() {
        // When overrideMillis differs from -1000L, the calendar takes that instant; otherwise it
        // keeps the device's current time in the default time zone.
        TimeTracker timeTracker = TimeTracker.getInstance();
        Calendar calendar = Calendar.getInstance();
        if (timeTracker.overrideMillis != -1000L) {
            calendar.setTimeInMillis(timeTracker.overrideMillis);
        }
        return calendar;
    }

    private static String dayKey(Calendar day) {
        // A new formatter on every call avoids sharing a SimpleDateFormat, which is not
        // thread-safe, between the worker and callers. Locale.US keeps the digits ASCII, so
        // written and read keys match whatever the user's locale is.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(day.getTime());
    }
}

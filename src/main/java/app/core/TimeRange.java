/*
 * Checks and formats daily time windows given in seconds since midnight. parseTime turns "HHMM"
 * text into seconds. The constructor rejects ranges that fall outside the day or run backwards.
 * format renders a pair of seconds in the device's clock style.
 */
package app.core;

import android.content.Context;
import android.text.format.DateFormat;

import com.telteno.applicationcontrol.InvalidParameterException;

import java.util.TimeZone;

/**
 * An allowed stretch of a day for application control: start and end are inclusive seconds since
 * midnight, from 0 to 86400 (the midnight at the end of the day).
 */
public final class TimeRange {
    private static final int SECONDS_PER_DAY = 86400;

    public final int start;
    public final int end;

    public TimeRange(int start, int end) throws InvalidParameterException {
        // Equal start and end are accepted, e.g. 30600-30600. 72000-30600 is rejected, so a range
        // cannot wrap past midnight.
        if (start < 0 || end > SECONDS_PER_DAY || start > end) {
            throw new InvalidParameterException("Invalid parameter: TimeRange " + start + "-" + end);
        }
        this.start = start;
        this.end = end;
    }

    /**
     * Parses a time of day written "HHMM" into seconds since midnight, e.g. "0830" gives 30600.
     * "2400" stands for the end of the day.
     */
    public static int parseTime(String time) throws InvalidParameterException {
        if (time == null || time.length() != 4) {
            throw new InvalidParameterException("Invalid parameter:" + time);
        }
        // Checking the characters first means bad text is reported as InvalidParameterException
        // before parseInt sees it.
        for (int i = 0; i < 4; i++) {
            if (!Character.isDigit(time.charAt(i))) {
                throw new InvalidParameterException("Invalid parameter:" + time);
            }
        }
        int hours = Integer.parseInt(time.substring(0, 2));
        int minutes = Integer.parseInt(time.substring(2));
        // "2359" gives 86340 and "2400" gives 86400; "2401" and "0960" are rejected.
        if (minutes > 59 || hours > 24 || (hours == 24 && minutes != 0)) {
            throw new InvalidParameterException("Invalid parameter:" + time);
        }
        return hours * 3600 + minutes * 60;
    }

    /**
     * Formats a window from start to end, given in seconds since midnight, in the device's 12 or
     * 24 hour format, e.g. "08:00 - 20:00".
     */
    public static String format(Context context, int end, int start) {
        java.text.DateFormat timeFormat = DateFormat.getTimeFormat(context);
        // The seconds are a time of day, so they are formatted without a time zone shift.
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Each value becomes an instant on the first day of the epoch, so 28800 formats as 08:00
        // in UTC.
        return timeFormat.format(new java.util.Date(start * 1000L)) + " - "
                + timeFormat.format(new java.util.Date(end * 1000L));
    }
}

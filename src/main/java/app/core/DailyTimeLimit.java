/*
 * Holds one day's limits: a day number from 1 to 7, a daily allowance and an ad hoc allowance in
 * milliseconds capped at one day (86400000), and a list of time ranges. The constructors and
 * setters check each value and throw InvalidParameterException on bad input. parseTimeRanges turns
 * text into ranges, which are sorted by start and checked not to overlap before they are stored.
 */
package app.core;

import com.telteno.applicationcontrol.InvalidParameterException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class DailyTimeLimit {
    public int dailyLimit;
    public boolean dailyLimitEnabled;
    public int adHocTime;
    int day;
    public ArrayList<TimeRange> timeRanges;

    public DailyTimeLimit(int day) throws InvalidParameterException {
        // Defaults to no ranges and the full-day limit of 86400000 ms with the limit switched off,
        // and no ad hoc time.
        this(day, null, 86400000, false, 0);
    }

    public DailyTimeLimit(int day, int dailyLimit) throws InvalidParameterException {
        // Parsing null yields null, which setTimeRanges turns into an empty list; the limit is
        // switched on.
        this(day, parseTimeRanges((String) null), dailyLimit, true, 0);
    }

    public DailyTimeLimit(int day, ArrayList<TimeRange> timeRanges, int dailyLimit, boolean dailyLimitEnabled, int adHocTimeRemaining) throws InvalidParameterException {
        // Accepts only days 1 to 7.
        if ((day == 2 || day == 3 || day == 4 || day == 5 || day == 6 || day == 7 || day == 1 ? 1 : 0) == 0) {
            throw new InvalidParameterException("Invalid parameter: Day");
        }
        this.day = day;
        // setTimeRanges runs first, so bad ranges are reported before a bad limit.
        setTimeRanges(timeRanges);
        setDailyLimit(dailyLimit);
        this.dailyLimitEnabled = dailyLimitEnabled;
        if ((adHocTimeRemaining < 0 || adHocTimeRemaining > 86400000 ? 0 : 1) == 0) {
            throw new InvalidParameterException("Invalid parameter: AdHocTime");
        }
        this.adHocTime = adHocTimeRemaining;
    }

    /**
     * Parses text such as "0800-1200,1300-1500". Each comma part must split on "-" into exactly
     * two parts that are four characters long after trimming, and TimeRange.parseTime converts
     * them. Null text returns null, not an empty list.
     */
    public static ArrayList<TimeRange> parseTimeRanges(String timeRangesStr) throws InvalidParameterException {
        if (timeRangesStr == null) {
            return null;
        }
        ArrayList<TimeRange> timeRanges = new ArrayList<>();
        for (String timeRangeStr : timeRangesStr.split(",")) {
            String[] fromAndTill = timeRangeStr.split("-");
            if (fromAndTill.length != 2) {
                throw new InvalidParameterException("Invalid parameter:" + timeRangeStr);
            }
            String fromStr = fromAndTill[0].trim();
            String tillStr = fromAndTill[1].trim();
            if (fromStr.length() != 4 || tillStr.length() != 4) {
                throw new InvalidParameterException("Invalid parameter:" + timeRangeStr);
            }
            int from = TimeRange.parseTime(fromStr);
            int till = TimeRange.parseTime(tillStr);

            TimeRange tr = new TimeRange(from, till);
            timeRanges.add(tr);
        }
        // TimeRangeComparator is an inner class and needs an outer instance, so a DailyTimeLimit
        // for day 2 is built only to create it.
        Collections.sort(timeRanges, new DailyTimeLimit(2).new TimeRangeComparator());
        validateTimeRanges(timeRanges);
        return timeRanges;
    }

    public final void setTimeRanges(ArrayList<TimeRange> timeRanges) throws InvalidParameterException {
        if (timeRanges != null) {
            // The given list is sorted in place and kept by reference, not copied.
            Collections.sort(timeRanges, new TimeRangeComparator());
            validateTimeRanges(timeRanges);
            this.timeRanges = timeRanges;
            return;
        }
        this.timeRanges = new ArrayList<>();
    }

    public final void setDailyLimit(int dailyLimit) throws InvalidParameterException {
        // Accepts 0 through 86400000 inclusive.
        if ((dailyLimit < 0 || dailyLimit > 86400000 ? 0 : 1) != 0) {
            this.dailyLimit = dailyLimit;
            return;
        }
        throw new InvalidParameterException("Invalid parameter: DailyLimit");
    }

    /**
     * Orders ranges by start only; validateTimeRanges checks the ends afterwards.
     */
    final class TimeRangeComparator implements Comparator {
        private DailyTimeLimit owner = DailyTimeLimit.this;

        TimeRangeComparator() {
        }

        @Override
        public final int compare(Object obj1, Object obj2) {
            TimeRange timeRange1 = (TimeRange) obj1;
            TimeRange timeRange2 = (TimeRange) obj2;
            return Integer.valueOf(timeRange1.start).compareTo(Integer.valueOf(timeRange2.start));
        }
    }

    /**
     * Expects a list already sorted by start. Rejects equal starts and any range starting at or
     * before the previous end, so two ranges where one ends exactly where the next starts are
     * refused as overlapping.
     */
    private static void validateTimeRanges(ArrayList<TimeRange> timeRanges) throws InvalidParameterException {
        int previousEnd = -1;
        int previousStart = -1;
        for (TimeRange range : timeRanges) {
            int start = range.start;
            if (previousStart > start) {
                throw new InvalidParameterException("TimeLimits are not sorted");
            } else if (previousStart == start) {
                throw new InvalidParameterException("Overlapping timelimits");
            } else if (previousEnd >= start) {
                throw new InvalidParameterException("Overlapping timelimits");
            } else {
                previousEnd = range.end;
                previousStart = start;
            }
        }
    }
}

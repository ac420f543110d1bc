/*
 * Stateless static helpers in the nested DateUtils2: parsing and formatting the stored "HH:mm"
 * scan time and dates, week day names for the one-based scan day, calendar day arithmetic, and
 * conversion between the device clock and a real time based on elapsedRealtime. formatScanTime
 * builds on parseTime, and daysBetween on startOfDay.
 */
package app.core;

import android.content.Context;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.text.format.Time;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time helpers for the scan schedule, the licence dates and the network time offset.
 */
public final class ScanTimeUtils {

    private ScanTimeUtils() {
    }

    public static final class DateUtils2 {

        private DateUtils2() {
        }

        /**
         * Parses a date in the given SimpleDateFormat pattern, e.g. "31.12.2025" with "dd.MM.yyyy".
         * Null or text that does not fit the pattern gives null.
         */
        public static Date parseDate(String text, String pattern) {
            if (text == null) {
                return null;
            }
            // Locale.US makes parsing independent of the device language; non-lenient so
            // 31.02.2025 is rejected instead of rolling over into March.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            try {
                return format.parse(text.trim());
            } catch (ParseException e) {
                return null;
            }
        }

        /**
         * Parses a stored time of day "HH:mm" (as written by formatTime) into a Time holding hour
         * and minute. Null or malformed text, or an hour or minute out of range, gives null.
         */
        public static Time parseTime(String text) {
            if (text == null) {
                return null;
            }
            // split drops trailing empty parts, so "09:" gives one part and "09:05:00" three, and
            // both are rejected.
            String[] parts = text.trim().split(":");
            if (parts.length != 2) {
                return null;
            }
            int hour;
            int minute;
            try {
                // parseInt accepts unpadded digits, so "9:5" is read as 09:05.
                hour = Integer.parseInt(parts[0]);
                minute = Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                return null;
            }
            if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
                return null;
            }
            Time time = new Time();
            // setToNow fills in today's date; only hour, minute and second are replaced
            // afterwards.
            time.setToNow();
            time.hour = hour;
            time.minute = minute;
            time.second = 0;
            return time;
        }

        /** Formats a time of day as stored in the settings, e.g. 9 and 5 give "09:05". */
        public static String formatTime(int hour, int minute) {
            // Locale.US keeps ASCII digits, which parseTime needs to read the text back.
            return String.format(Locale.US, "%02d:%02d", hour, minute);
        }

        /**
         * Formats a stored "HH:mm" scan time for display in the device's 12 or 24 hour format.
         * Text that does not parse is shown as it is.
         */
        public static String formatScanTime(String scanTime, Context context) {
            Time time = parseTime(scanTime);
            if (time == null) {
                return scanTime;
            }
            Calendar calendar = Calendar.getInstance();
            // Date and seconds stay those of now; only the hour and minute are shown.
            calendar.set(Calendar.HOUR_OF_DAY, time.hour);
            calendar.set(Calendar.MINUTE, time.minute);
            // getTimeFormat follows the device's 12 or 24 hour setting, so a stored 21:30 appears
            // in 12 hour form when the device uses it.
            return DateFormat.getTimeFormat(context).format(calendar.getTime());
        }

        /**
         * Week day names of the current locale, Sunday first, so that index i is the day that
         * Calendar.DAY_OF_WEEK numbers i + 1 (the stored scan day is one-based).
         */
        public static String[] getWeekDayNames() {
            // getWeekdays has eight entries with index 0 empty; Calendar.SUNDAY is 1, so names[0]
            // is Sunday and names[6] Saturday.
            String[] weekdays = DateFormatSymbols.getInstance().getWeekdays();
            String[] names = new String[7];
            for (int i = 0; i < 7; i++) {
                names[i] = weekdays[Calendar.SUNDAY + i];
            }
            return names;
        }

        /** True when both dates fall on the same calendar day of the default time zone. */
        public static boolean isSameDay(Date first, Date second) {
            Calendar c1 = Calendar.getInstance();
            c1.setTime(first);
            Calendar c2 = Calendar.getInstance();
            c2.setTime(second);
            // Both calendars use the default time zone, so near midnight the answer depends on it.
            return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                    && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
        }

        /**
         * Calendar days from the day of start to the day of end, e.g. 23:00 today to 01:00 the day
         * after tomorrow gives 2. Negative when end lies on an earlier day.
         */
        public static long daysBetween(Calendar start, Calendar end) {
            // Both ends are cut to midnight first, so the times of day don't count; across a
            // spring-forward change two midnights are 82800000 ms apart, about 0.96 days, which
            // rounds to 1.
            Calendar from = startOfDay(start);
            Calendar to = startOfDay(end);
            // Rounded, because a day across a daylight saving change is 23 or 25 hours long.
            return Math.round((to.getTimeInMillis() - from.getTimeInMillis()) / 86400000.0);
        }

        private static Calendar startOfDay(Calendar calendar) {
            // Cloned so the caller's calendar keeps its time.
            Calendar day = (Calendar) calendar.clone();
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            return day;
        }

        /**
         * Offset of the device clock to the real time, given the real time now (e.g. network time
         * offset plus elapsedRealtime). A clock 5 minutes fast gives 300000.
         */
        public static long toSystemTimeOffset(long realTime) {
            return System.currentTimeMillis() - realTime;
        }

        /**
         * The reverse of toSystemTimeOffset: from a stored device clock offset, the value that
         * added to elapsedRealtime gives the real time.
         */
        public static long computeTimeOffset(Context context, long systemTimeOffset) {
            // E.g. a clock 300000 ms fast: currentTimeMillis is real + 300000, so the result is
            // real − elapsedRealtime, and adding elapsedRealtime back gives the real time.
            return System.currentTimeMillis() - systemTimeOffset - SystemClock.elapsedRealtime();
        }
    }
}

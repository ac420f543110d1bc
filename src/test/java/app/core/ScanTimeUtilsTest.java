/*
 * Checks that DateUtils2 reads back the text forms it uses. A scan time is written as zero-padded
 * hours and minutes and parsed into an android Time. An expiry date is parsed with a given
 * pattern. Input that is out of range gives null rather than a shifted value.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.format.Time;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.ScanTimeUtils.DateUtils2;

/** The stored scan time and the licence expiry date are read back from their text forms. */
@RunWith(RobolectricTestRunner.class)
public class ScanTimeUtilsTest {

    @Test
    public void storedScanTimeAndExpiryDateParse() {
        Time time = DateUtils2.parseTime(DateUtils2.formatTime(9, 5));
        assertEquals("09:05", DateUtils2.formatTime(9, 5));
        assertEquals(9, time.hour);
        assertEquals(5, time.minute);
        // Hour 25 is out of range and gives null instead of rolling over to the next day.
        assertNull(DateUtils2.parseTime("25:00"));

        Date expiry = DateUtils2.parseDate("31.12.2025", "dd.MM.yyyy");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(expiry);
        assertEquals(2025, calendar.get(Calendar.YEAR));
        assertEquals(Calendar.DECEMBER, calendar.get(Calendar.MONTH));
        assertEquals(31, calendar.get(Calendar.DAY_OF_MONTH));
        // Day 32 gives null, so invalid days are not rolled into the next month.
        assertNull(DateUtils2.parseDate("32.12.2025", "dd.MM.yyyy"));

        Calendar today = Calendar.getInstance();
        today.set(2025, Calendar.DECEMBER, 29, 23, 0);
        // The start is 23:00 two calendar days before the expiry, which parses to midnight, so
        // only 25 hours lie between them; the result 2 shows that daysBetween counts calendar
        // days, not whole 24-hour spans.
        assertEquals(2L, DateUtils2.daysBetween(today, calendar));
    }
}

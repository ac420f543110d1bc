/*
 * Tests DailyTimeLimit.parseTimeRanges. The first input lists its ranges out of order with a space
 * after the comma, and the result must come back sorted, with 2400 accepted as the end of the day,
 * 86400 seconds. The second test expects InvalidParameterException for ranges that meet at 1200, a
 * minute of 60, a time past 2400, an end before its start, and a non-digit.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.telteno.applicationcontrol.InvalidParameterException;

import java.util.ArrayList;

import org.junit.Test;

/** Curfew text "HHMM-HHMM,…" becomes sorted ranges of seconds since midnight; bad text is refused. */
public class DailyTimeLimitTest {

    @Test
    public void curfewTextGivesSortedRangesInSeconds() throws Exception {
        ArrayList<TimeRange> ranges = DailyTimeLimit.parseTimeRanges("1300-2400, 0830-1200");

        assertEquals(2, ranges.size());
        // 0830 gives 8 * 3600 + 30 * 60 = 30600 seconds.
        assertEquals(8 * 3600 + 30 * 60, ranges.get(0).start);
        assertEquals(12 * 3600, ranges.get(0).end);
        assertEquals(13 * 3600, ranges.get(1).start);
        assertEquals(86400, ranges.get(1).end);
    }

    @Test
    public void overlappingOrMalformedRangesAreRefused() {
        for (String text : new String[] {"0800-1200,1200-1300", "0860-0900", "2401-2402", "1700-0800", "08a0-0900"}) {
            try {
                DailyTimeLimit.parseTimeRanges(text);
                // Reached only when the text was accepted, which makes the test fail with that
                // text in the message.
                fail("accepted " + text);
            } catch (InvalidParameterException expected) {
            }
        }
    }
}

/*
 * Static helpers for HTTP headers. HttpDateParser tries three date layouts in order, each read in
 * GMT with US month and day names. secondsUntil turns a parsed date into a signed number of
 * seconds from a given now.
 */
package app.core;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * HTTP helpers of the scanner clients.
 */
public final class HttpUtils {

    private HttpUtils() {
    }

    /**
     * Reads HTTP dates (RFC 1123, RFC 1036 and asctime forms) such as an Expires header.
     */
    public static final class HttpDateParser {
        private static final String[] PATTERNS = {
                "EEE, dd MMM yyyy HH:mm:ss zzz",
                "EEEE, dd-MMM-yy HH:mm:ss zzz",
                "EEE MMM d HH:mm:ss yyyy"
        };

        private HttpDateParser() {
        }

        public static Date parse(String value) {
            if (value == null) {
                return null;
            }
            for (String pattern : PATTERNS) {
                // A new SimpleDateFormat is made for each pattern on each call, because that class
                // is not thread-safe and cannot be shared in a static.
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                try {
                    // The first layout that parses wins, and DateFormat.parse may stop before the
                    // end of the text, so trailing extra characters do not cause a failure.
                    return format.parse(value.trim());
                } catch (ParseException e) {
                    // try the next form
                }
            }
            return null;
        }

        /**
         * Whole seconds from now until the date in value; 0 for a missing or unreadable date, and
         * a negative number for a date in the past.
         */
        public static long secondsUntil(Date now, String value) {
            Date date = parse(value);
            if (date == null) {
                return 0;
            }
            // Integer division truncates toward zero: 1999 ms ahead gives 1, and 1999 ms behind
            // gives -1.
            return (date.getTime() - now.getTime()) / 1000L;
        }
    }
}

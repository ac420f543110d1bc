package app.core;

public final class DiagnosticLog {
    /**
     * Defaults to a sink that discards everything, so logging before setSink is silent.
     */
    private static LogSink sink = new NoOpLogSink();

    static final class NoOpLogSink implements LogSink {

        @Override
        public final void log(int priority, String tag, String message) {
        }

        @Override
        public final void debug(String tag, String message) {
        }
    }

    public static void setSink(LogSink logSink) {
        sink = logSink;
    }

    public static void info(String tag, String message) {
        // Priority 3 and 6 are the values of Android's Log.DEBUG and Log.ERROR.
        sink.log(3, tag, message);
    }

    public static void warn(String tag, String message) {
        // Priority 5 is the value of Android's Log.WARN.
        sink.log(5, tag, message);
    }

    public static void error(String tag, String message) {
        sink.log(6, tag, message);
    }

    /**
     * Debug output goes through the separate debug method, not log.
     */
    public static void debug(String tag, String message) {
        sink.debug(tag, message);
    }

    public interface LogSink {
        void log(int priority, String tag, String message);

        void debug(String tag, String message);
    }
}

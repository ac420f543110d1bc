package app.core;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DiagnosticLog {
    /**
     * Path of the dump files with a %d for the file number: 1 is the current dump, 2 the previous.
     */
    public static String dumpFilePattern = null;
    public static boolean loggingEnabled = false;
    public static boolean releaseBuild = false;
    public static String appVersion = null;
    public static String buildFlavor = null;

    /**
     * Levels written by log(), ';'-separated (e.g. "W;V;I;D;E"), and the address the dumps are meant for.
     */
    private static String reportLevels = "";
    private static String reportAddress = null;
    private static PrintWriter dumpWriter = null;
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

    /**
     * Opens dump file 1 for appending and writes a header line; an open dump is closed first.
     */
    public static synchronized void openDumpFile() {
        closeDumpFile();
        if (!loggingEnabled || dumpFilePattern == null) {
            return;
        }
        try {
            dumpWriter = new PrintWriter(new FileWriter(dumpFileName(1), true));
            dumpWriter.println("--- " + formatNow() + " version " + appVersion + " (" + buildFlavor
                    + (releaseBuild ? ", release" : ", debug") + ")"
                    + (reportAddress != null ? " report to " + reportAddress : ""));
            dumpWriter.flush();
        } catch (IOException e) {
            dumpWriter = null;
        }
    }

    /**
     * Drops the previous dump (file 2) and keeps the current one as the previous, so that the next
     * openDumpFile starts an empty file 1.
     */
    public static synchronized void deleteOldDump() {
        closeDumpFile();
        if (dumpFilePattern == null) {
            return;
        }
        File previous = new File(dumpFileName(2));
        previous.delete();
        new File(dumpFileName(1)).renameTo(previous);
    }

    public static synchronized void configureReporting(String levels, String address) {
        reportLevels = levels;
        reportAddress = address;
    }

    /**
     * Writes one line to the dump file when the level (V, D, I, W or E) is one of the configured
     * levels, and passes it to the sink.
     */
    public static void log(String level, String tag, String message) {
        synchronized (DiagnosticLog.class) {
            if (loggingEnabled && dumpWriter != null && isReported(level)) {
                dumpWriter.println(formatNow() + " " + level + "/" + tag + ": " + message);
                dumpWriter.flush();
            }
        }
        sink.log(toPriority(level), tag, message);
    }

    private static boolean isReported(String level) {
        for (String reported : reportLevels.split(";")) {
            if (reported.equals(level)) {
                return true;
            }
        }
        return false;
    }

    // Android's Log priorities: VERBOSE 2, DEBUG 3, INFO 4, WARN 5, ERROR 6.
    private static int toPriority(String level) {
        switch (level) {
            case "V":
                return 2;
            case "D":
                return 3;
            case "I":
                return 4;
            case "W":
                return 5;
            default:
                return 6;
        }
    }

    private static String dumpFileName(int number) {
        return String.format(Locale.US, dumpFilePattern, number);
    }

    private static String formatNow() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    private static void closeDumpFile() {
        if (dumpWriter != null) {
            dumpWriter.close();
            dumpWriter = null;
        }
    }
}

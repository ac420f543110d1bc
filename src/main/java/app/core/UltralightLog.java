/*
 * Routes log calls through a replaceable ILogger backend, by default FileLogger, which appends one
 * timestamped line per message to the file whose path the settings hold. The static error, info
 * and debug methods pass a priority that FileLogger turns into a one-letter marker.
 * RemoteException from the backend is caught, so callers never see it.
 */
package app.core;

import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Custom logger for Ultralight SDK.
 * <p>
 * The "ULSETT_z19" setting holds the path of the log file.
 */

public final class UltralightLog
{
    /**
     * Shared by all threads; setBackend replaces it for every later call.
     */
    private static ILogger backend = new FileLogger();

    public static void setBackend(ILogger backend)
    {
        UltralightLog.backend = backend;
    }

    public static void error(String tag, String msg)
    {
        try
        {
            // Uses Log.VERBOSE, which FileLogger writes with the marker 'V'.
            backend.log(Log.VERBOSE, tag, msg);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    public static void info(String tag, String msg)
    {
        try
        {
            backend.log(Log.INFO, tag, msg);
        }
        catch (RemoteException e)
        {
            // ignored
        }
    }

    public static void debug(String tag, String msg)
    {
        try
        {
            // Uses Log.WARN, which FileLogger writes with the marker 'W'.
            backend.log(Log.WARN, tag, msg);
        }
        catch (RemoteException e)
        {
            // ignored
        }
    }

    /**
     * Extends ILogger.Stub, so the same object can also be handed out as a binder implementation
     * of ILogger.
     */
    static final class FileLogger extends ILogger.Stub
    {
        private static final SimpleDateFormat TIMESTAMP_FORMAT =
                new SimpleDateFormat("MM-dd HH:mm:ss.SSSZ", Locale.US);

        @Override
        public final void log(int priority, String tag, String message)
        {
            // Only VERBOSE and WARN get their own letters; every other priority, INFO included, is
            // written as 'I'.
            writeLine((priority == Log.VERBOSE ? 'V' : priority == Log.WARN ? 'W' : 'I'), message);
        }

        /**
         * Static and synchronized so lines from different threads do not interleave and the shared
         * SimpleDateFormat, which is not thread-safe, is used by one thread at a time.
         */
        private final static synchronized void writeLine(char prio, String s)
        {
            BufferedWriter writer = null;
            try
            {
                final UltralightSettings settings = UltralightSettings.getInstance();
                String logFile = settings.getString("ULSETT_z19");
                // An empty or missing path makes the call a no-op.
                if (!TextUtils.isEmpty(logFile))
                {
                    // Timestamp, then pid and tid right-aligned in five columns, the priority
                    // letter, the fixed tag Ultralight left-aligned in 22 columns, and the
                    // message; the caller's tag is not written.
                    final String logLine = String.format(Locale.US, "%s  %5d %5d  %c  %-22s %s",
                            TIMESTAMP_FORMAT.format(Calendar.getInstance().getTime()),
                            Process.myPid(), Process.myTid(), prio, "Ultralight", s);
                    // Opens the file in append mode on every call and closes it in finally, which
                    // flushes the line; any exception is dropped so logging never throws into the
                    // caller.
                    writer = new BufferedWriter(new FileWriter(logFile, true), 1024);
                    writer.write(logLine);
                    writer.newLine();
                }
            }
            catch (Exception e)
            {
                // Ignored.
            }
            finally
            {
                if (writer != null)
                {
                    try
                    {
                        writer.close();
                    }
                    catch (IOException e)
                    {
                        // Ignored.
                    }
                }
            }
        }
    }
}

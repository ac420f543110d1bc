/*
 * For every uncaught exception, writes a crash log into a fixed directory, reports the exception
 * to tracking and then hands it to the wrapped handler. The log holds the build version and the
 * on/off state of six protection features, followed by the stack trace. The wrapped handler is
 * captured at construction, so an instance must be built from the current default handler before
 * it replaces that handler.
 */
package com.telteno.ms.engine;

import android.content.Context;
import android.content.pm.PackageManager;

import com.telteno.ms.tracking.TrackingHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import app.core.ProtectionFeature;

/**
 * Handles uncaught exceptions by creating an error report file before passing them on to the previous handler.
 */
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Invoked unconditionally at the end of uncaughtException, so it must be non-null for the
     * chain to continue.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler;
    private final String logDirectory;

    public DefaultExceptionHandler(String logDirectory, Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
        this.logDirectory = logDirectory;
    }

    @Override
    public void uncaughtException(Thread originatingThread, Throwable exception) {
        exception.printStackTrace();
        File directory = new File(logDirectory);
        // The result of mkdirs is ignored; if the directory cannot be created, opening the file
        // throws and the catch below handles it.
        directory.mkdirs();

        // One file per crash, named by the current milliseconds; for example, directory "/logs" at
        // 12345 ms gives "/logs/MobileSecurityCrash12345.log".
        String filename = String.format("%s/MobileSecurityCrash%s.log", this.logDirectory, Long.valueOf(System.currentTimeMillis()).toString());
        FileOutputStream fos = null;
        PrintWriter crashWriter = null;
        try {
            fos = new FileOutputStream(filename);
            crashWriter = new PrintWriter((OutputStream) fos);
            crashWriter.write(buildReport(MobileSecurityApplication.getAppContext()));
            // The report text goes in first; the stack trace is then appended to the same writer
            // and flushed when the writer is closed.
            crashWriter.flush();
            exception.printStackTrace(crashWriter);
        } catch (Exception writeError) {
            writeError.printStackTrace();
        } finally {
            // Closing the PrintWriter also closes fos; the later fos.close() is then a repeat
            // close on the same stream.
            if (crashWriter != null) {
                crashWriter.close();
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        TrackingHelper.getInstance().track(61, "DefaultExceptionHandler", exception);
        // Delegating last lets the previous handler, usually the system one, end the process after
        // the log exists.
        defaultHandler.uncaughtException(originatingThread, exception);
    }

    /**
     * Builds the contents of the report file.
     */
    private static String buildReport(Context context) {
        // Produces "Build version " plus the version name, or "unknown" if the package lookup
        // fails, with the flavor appended without a separator, e.g. "Build version 2.1cyberior".
        StringBuilder out = new StringBuilder("Build version ");
        String versionName = "unknown";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        out.append(versionName).append("cyberior\n");
        // One line per feature in the form "<name> active: true|false".
        out.append("Antivirus active: ").append(ProtectionFeature.ANTI_VIRUS.isEnabled(context)).append("\n");
        out.append("Application privacy active: ").append(ProtectionFeature.APPLICATION_PRIVACY.isEnabled(context)).append("\n");
        out.append("Browsing Protection active: ").append(ProtectionFeature.BROWSING_PROTECTION.isEnabled(context)).append("\n");
        out.append("Banking Protection active: ").append(ProtectionFeature.BANKING_PROTECTION.isEnabled(context)).append("\n");
        out.append("Parental Control active: ").append(ProtectionFeature.PARENTAL_CONTROL.isEnabled(context)).append("\n");
        out.append("Finder active: ").append(ProtectionFeature.FINDER.isEnabled(context)).append("\n");
        return out.toString();
    }
}

/*
 * Checks the crash handler the application installs at start. After confirming that the default
 * handler is a DefaultExceptionHandler, the test builds its own with the same folder choice and a
 * chained handler that records what it receives. It feeds that handler an IllegalStateException
 * and reads the one crash log in the folder. The log must start with the build version, report the
 * antivirus state and hold the exception line, and the same exception object must reach the
 * chained handler.
 */
package com.telteno.ms.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The crash log: the handler the application installs at start writes MobileSecurityCrash<time>.log
 * with the version and the stack trace, then hands the exception on.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void uncaughtExceptionWritesTheCrashLog() throws Exception {
        // The application installed its handler in attachBaseContext.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof DefaultExceptionHandler);

        // The same handler, in the folder the application picks, chained to a recorder.
        final Throwable[] passedOn = new Throwable[1];
        // Uses external files storage when it is available and falls back to the internal files
        // folder otherwise.
        File folder = app.getExternalFilesDir(null) != null ? app.getExternalFilesDir(null) : app.getFilesDir();
        DefaultExceptionHandler handler = new DefaultExceptionHandler(folder.getAbsolutePath(),
                new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread thread, Throwable exception) {
                        passedOn[0] = exception;
                    }
                });
        IllegalStateException crash = new IllegalStateException("scan queue broken");
        handler.uncaughtException(Thread.currentThread(), crash);

        // Matches only names with digits between the prefix and .log; exactly one such file must
        // exist after the single crash.
        File[] logs = folder.listFiles((dir, name) -> name.matches("MobileSecurityCrash\\d+\\.log"));
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        // The log must open with the build version line, whose text depends on the build
        // configuration.
        assertTrue(log.startsWith("Build version 1.0cyberior"));
        assertTrue(log.contains("Antivirus active: "));
        assertTrue(log.contains("java.lang.IllegalStateException: scan queue broken"));
        // assertSame checks identity: the handler passes on the very exception it received, not a
        // wrapper or copy.
        assertSame(crash, passedOn[0]);
    }
}

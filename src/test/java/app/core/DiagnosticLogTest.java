/*
 * Checks the dump file of DiagnosticLog. The file pattern and the enabled flag are set first, so
 * the dump opened next is created in the temporary folder as file 1. Only entries whose level is
 * in the configured list reach that file. After deleteOldDump and openDumpFile, the earlier
 * content is in file 2 and file 1 no longer holds it.
 */
package app.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The diagnostic dump keeps the configured levels and is rotated to file 2 when it grows too big. */
public class DiagnosticLogTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void dumpKeepsReportedLevelsAndRotates() throws Exception {
        // The %d is filled with the file number, which gives fsdump.1.dat for the current dump and
        // fsdump.2.dat for the previous one, as the reads below expect.
        DiagnosticLog.dumpFilePattern = folder.getRoot().getAbsolutePath() + File.separator + "fsdump.%d.dat";
        DiagnosticLog.loggingEnabled = true;
        // Levels are separated by semicolons; with only W and E listed, the E entry is written and
        // the D entry is dropped.
        DiagnosticLog.configureReporting("W;E", "diagnostics@vendor.example");
        DiagnosticLog.openDumpFile();
        DiagnosticLog.log("E", "MobileSecurityApplic", "Background Restriction is active");
        DiagnosticLog.log("D", "MobileSecurityApplic", "not reported");

        File first = new File(folder.getRoot(), "fsdump.1.dat");
        String dump = new String(Files.readAllBytes(first.toPath()), StandardCharsets.UTF_8);
        assertTrue(dump.contains("E/MobileSecurityApplic: Background Restriction is active"));
        assertFalse(dump.contains("not reported"));

        // These two calls, in this order, move the current dump to file 2 and reopen file 1
        // without the old lines, so file 2 can only be read after both.
        DiagnosticLog.deleteOldDump();
        DiagnosticLog.openDumpFile();
        String previous = new String(Files.readAllBytes(new File(folder.getRoot(), "fsdump.2.dat").toPath()), StandardCharsets.UTF_8);
        assertTrue(previous.contains("Background Restriction is active"));
        assertFalse(new String(Files.readAllBytes(first.toPath()), StandardCharsets.UTF_8).contains("Background Restriction"));
    }
}

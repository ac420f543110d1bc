/*
 * Report for one scanned file. The trigger is fixed at construction, source and verdict start as
 * UNKNOWN, and the reply fields start null until the scan steps fill them.
 */
package app.core;

public final class ScanResult {
    public ClientResponse scanInfo;
    public AggregatedReply reportData;
    public Request reply;
    public Reply details;
    /**
     * FileScanner sets this to the OnlineFile label for ONLINE_PRECOGNIZED targets. For all other
     * targets it stays null.
     */
    public String extraInfo = null;
    final ScanTrigger trigger;
    public DetectionSource source;
    public ScanVerdict verdict;
    /**
     * Starts null. Nothing in the constructor or in FileScanner sets it.
     */
    public Engine.ReportState.Brand scanType;

    public ScanResult(ScanTrigger trigger) {
        this.trigger = trigger;
        this.source = DetectionSource.UNKNOWN;
        this.verdict = ScanVerdict.UNKNOWN;
        this.scanType = null;
    }

    public enum ScanTrigger {
        ON_INSTALL,
        IDLE,
        API_CALL,
        MEMCARD_INSERTED,
        BOOT_SCAN
    }

    public enum ScanVerdict {
        UNKNOWN,
        CLEAN,
        MALWARE,
        PUA
    }

    public enum DetectionSource {
        UNKNOWN,
        CACHE_CLEAN,
        CACHE_101,
        CACHE_NODETECTION,
        CACHE_DETECTION,
        ORSP_CLEAN,
        ORSP_101,
        ORSP_DETECTION,
        SCANBOX_DETECTION,
        SCANBOX_CLEAN,
        SCANBOX_TOO_LARGE,
        SCANBOX_IDLE_SIZE_EXCEEDED
    }
}

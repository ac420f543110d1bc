package app.core;

import java.util.List;

/**
 * Represents a complete scanner session, the parameters, current status information if any and the final result.
 */
public abstract class ScanJob extends QueuedTask {
    /**
     * The local alternative for the scannerService for the corresponding child class.
     */
    List<ScanItem> entries;
    /**
     * The user-friendly name of the scan.
     */
    private final String name;

    /**
     * The current or latest file scan path.
     */
    String filePath;

    /**
     * True if the file and directory paths should be scanned recursively.
     */
    final boolean recursive;

    /**
     * Total number of files enumerated.
     */
    public long filesEnumerated;
    /**
     * The row ids of the infections not yet removed when the job was queued, or just "-1" when
     * there were none.
     */
    public List<String> infectionIds;

    /**
     * Holds completely unstructured result data.
     */
    public static final class ScanResult {
        String filePath = null;
        String packageName = null;
        boolean isPackage = false;
    }

    public int scannedCount = 0;
    public int infectionCount = 0;

    /**
     * Builds the result data for this job.
     */
    abstract public ScanResult buildResult();

    public String getName() {
        return name;
    }

    /**
     * Determines whether or not the scan can be started.
     *
     * @return true if the the scan can be started or false otherwise
     */
    public abstract boolean canRun();

    /**
     * Scan job class that represents a file system scan session.
     *
     * @param id Globally unique job identifier
     * @param name The name for the scanning session (job)
     * @param recursive True if the file and directory paths should be scanned recursively
     * @param entries The specialized local alternative of the corresponding scannerservice arguments
     */
    public ScanJob(long id, String name, boolean init, boolean recursive, List<ScanItem> entries) {
        super(id, init);
        this.name = name;
        this.filePath = null;
        this.recursive = recursive;
        this.entries = entries;
    }
}

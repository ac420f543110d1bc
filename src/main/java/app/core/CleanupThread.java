/*
 * Cancels one task id on its own thread, first on every FileScanner in the service's workers array
 * and then on the primary worker, so the caller does not wait.
 */
package app.core;

public final class CleanupThread extends Thread {
    private ScannerService service;
    private long taskId;

    public CleanupThread(ScannerService scannerService, long j) {
        this.service = scannerService;
        this.taskId = j;
    }

    @Override
    public final void run() {
        for (FileScanner fileScanner : this.service.workers) {
            fileScanner.cancelTask(this.taskId);
        }
        this.service.primaryWorker.cancelTask(this.taskId);
    }
}

/*
 * Shuts down a ScannerService's task workers on a separate thread. Each pool worker, then the
 * primary worker, then the reporter in turn has all its tasks cancelled and then its thread
 * interrupted. The RemovalHandler is not touched.
 */
package app.core;

public final class StopThread extends Thread {
    private ScannerService service;

    public StopThread(ScannerService scannerService) {
        this.service = scannerService;
    }

    @Override
    public final void run() {
        for (TaskWorker taskWorker : this.service.workers) {
            taskWorker.thread.getId();
            taskWorker.cancelAll();
            taskWorker.thread.interrupt();
        }
        TaskWorker primary = this.service.primaryWorker;
        primary.thread.getId();
        primary.cancelAll();
        primary.thread.interrupt();
        TaskWorker reporter = this.service.reporter;
        reporter.thread.getId();
        reporter.cancelAll();
        reporter.thread.interrupt();
    }
}

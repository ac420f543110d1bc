package app.core;

/**
 * One download progress report for the progress dialog: the update manager's state and the bytes
 * written so far out of the expected total.
 */
public final class DialogRequest {
    public final int state;
    public final int downloadedBytes;
    public final int totalBytes;

    public DialogRequest(int state, int downloadedBytes, int totalBytes) {
        this.state = state;
        this.downloadedBytes = downloadedBytes;
        this.totalBytes = totalBytes;
    }
}

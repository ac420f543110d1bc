/*
 * Receives detection requests, error codes, per-file results, progress values and status codes as
 * callbacks.
 */
package app.core;

public interface ProgressListener {
    void onDetection(DialogRequest dialogRequest);

    void onError(int errorCode);

    void onFileResult(int result, UpdateInfo.FileInfo fileInfo);

    void onProgress(int progress);

    void onStatus(int status);
}

/*
 * Receives the task itself, so the handler can inspect its outcome.
 */
package app.core;

public interface OnTaskListener<TResult> {
    void onComplete(Task<TResult> task);
}

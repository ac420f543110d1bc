/*
 * Maps a task to a follow-up value of another type.
 */
package app.core;

public interface Continuation<TResult, TContinuationResult> {
    TContinuationResult then(Task<TResult> task);
}

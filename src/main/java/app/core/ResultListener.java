/*
 * Receives a result value directly through its single method.
 */
package app.core;

public interface ResultListener<TResult> {
    void onSuccess(TResult tResult);
}

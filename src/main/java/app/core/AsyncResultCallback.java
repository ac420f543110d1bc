/*
 * Generic callback reporting either the Throwable of a failure or the typed result of a success.
 */
package app.core;

/**
 * Callback for an asynchronous result; exactly one of the two methods is expected per operation.
 */
public interface AsyncResultCallback<T> {
    void onFailure(Throwable th);

    void onSuccess(T t);
}

/*
 * Stand-in for Google Play services' Task (play-services-tasks 16 is not served and 17 needs
 * AndroidX). Only the members the app calls: a task here is finished when it is handed out, so a
 * listener added to it hears its result or its failure at once.
 */
package com.google.android.gms.tasks;

public final class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    private Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<TResult>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception exception) {
        return new Task<TResult>(null, exception);
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        // The listener runs on the calling thread before this returns, unlike Play services, which
        // post it to the main thread.
        if (exception == null) {
            listener.onSuccess(result);
        }
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (exception != null) {
            listener.onFailure(exception);
        }
        return this;
    }
}

/*
 * Stand-in for Google Play services' OnSuccessListener (play-services-tasks 16 is not served and 17
 * needs AndroidX). Receives the result of a Task that succeeded.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}

/*
 * Stand-in for Google Play services' OnFailureListener (play-services-tasks 16 is not served and 17
 * needs AndroidX). Receives the exception of a Task that failed.
 */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}

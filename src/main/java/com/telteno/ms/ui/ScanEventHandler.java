/*
 * Receives scan-service callbacks over binder and reacts only to a job starting; every other event
 * is ignored. Each start is passed to the main thread, where a new FsmsToastSafeApp is built with
 * the job id in its arguments and then shown.
 */
package com.telteno.ms.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.telteno.ms.ui.toasts.FsmsToastSafeApp;
import com.telteno.ufo.Infection;

import app.core.IScanCallback;

/**
 * Hears the events of every job of the bound scan service. A started job shows the "protection in
 * progress" toast of the app it scans; the toast looks the package up by the job id and shows
 * nothing for jobs that are not app installs.
 */
public class ScanEventHandler extends IScanCallback.Stub {
    // Toasts need the main looper; binder callbacks come on binder threads.
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onScanStarted(int status, final long jobId) {
        // jobId is final so that the posted Runnable can capture it; status is not used.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Bundle args = new Bundle();
                // The job id reaches the toast under this key, so the key can only change together
                // with the code that reads it.
                args.putLong("kjd jshuady", jobId);
                new FsmsToastSafeApp(args).show();
            }
        });
    }

    /**
     * Finish, path, infection and count events need no UI here; the empty bodies only satisfy the
     * interface.
     */
    @Override
    public void onScanFinished(int total, long jobId) {
    }

    @Override
    public void onPathResult(String path, int status, long jobId) {
    }

    @Override
    public void onPathStarted(String path, long jobId) {
    }

    @Override
    public void onInfectionFound(Infection infection, long jobId) {
    }

    @Override
    public void onPathError(String path, int errorCode, long jobId) {
    }

    @Override
    public void onCountUpdate(int count, int total, long jobId) {
    }
}

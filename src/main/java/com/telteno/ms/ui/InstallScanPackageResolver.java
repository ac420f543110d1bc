/*
 * On its own thread, queries the app's ScanContentProvider jobs table for one job's package name
 * and hands the result to a listener. The result is null when nothing matches.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.telteno.ms.engine.MobileSecurityApplication;

/**
 * Background lookup of a scan job's package name.
 */
public class InstallScanPackageResolver extends Thread {
    public interface Listener {
        void onPackageResolved(String packageName);
    }

    private final Listener listener;
    private final long jobId;

    public InstallScanPackageResolver(Listener listener, long jobId) {
        this.listener = listener;
        this.jobId = jobId;
    }

    @Override
    public void run() {
        // Only column c9 is read; the three placeholders in the selection are bound in order to
        // the job id, 0 and 2.
        String[] projection = new String[] { "c9" };
        String[] selectionArgs = new String[] {
                Long.toString(jobId),
                Integer.toString(0),
                Integer.toString(2),
        };

        Context context = MobileSecurityApplication.getAppContext();
        Uri uri = Uri.parse("content://" + context.getPackageName() +
                ".ScanContentProvider/jobs");

        Cursor cursor = context.getContentResolver().query(uri, projection,
                "_id = ? AND c10 = ? AND c2 = ?", selectionArgs, null);

        String packageName = null;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                packageName = cursor.getString(0);
            }
            cursor.close();
        }

        // Called on this thread, not the UI thread, and called even when the query returns no
        // cursor or no row.
        listener.onPackageResolved(packageName);
    }
}

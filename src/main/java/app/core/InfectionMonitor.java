/*
 * Keeps counts of infected and risky entries from the scan content provider's infections table
 * current, and uninstalls a queue of packages one at a time. All work runs on a private
 * HandlerThread: message 8 recounts by querying the provider, and message 9 takes the next pending
 * package and starts its uninstall. A content observer bound to the same handler posts 8 on every
 * change, and the constructor posts one at startup. The uninstall callback posts 9 again after a
 * result of -1, so the queue drains one package per result, and any other result clears it.
 */
package app.core;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.telteno.common.PackageUtility;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import java.util.List;

public final class InfectionMonitor implements Handler.Callback, PackageUtility.UninstallCallback {

    /**
     * Written only on the worker thread, and volatile so that other threads read the latest value.
     */
    public volatile int infectedCount = 0;

    public volatile int riskCount = 0;

    private final HandlerThread workerThread = new HandlerThread("infectionHandler");

    Handler handler = null;

    /**
     * Static, so it guards pendingPackages across all instances; both the handler and the
     * uninstall callback take it.
     */
    static Object lock = new Object();

    List<String> pendingPackages;

    private InfectionObserver observer = null;

    private Uri infectionsUri = null;

    public InfectionMonitor() {

        final Context context = MobileSecurityApplication.getAppContext();

        this.infectionsUri =
                Uri.parse("content://" + context.getPackageName() + ".ScanContentProvider/infections");

        workerThread.start();

        handler = new Handler(workerThread.getLooper(), this);

        this.observer = new InfectionObserver(handler);

        // notifyForDescendants is true, so changes to any URI under infections also trigger a
        // recount.
        context.getContentResolver().registerContentObserver(this.infectionsUri, true, this.observer);

        handler.sendEmptyMessage(8); // initial infection count

    }

    @Override
    public final boolean handleMessage(final Message message) {

        boolean handled = true;

        switch (message.what) {

            case 8: // recount infections
            {
                final Context context = MobileSecurityApplication.getAppContext();

                final String[] fields = new String[] { "c5" };

                final String selection = "c6 = ?";

                final String[] selectionArgs = new String[] { Integer.toString(0) };

                // Counts only rows whose c6 column equals 0; the single requested column c5 holds
                // the type that is read below.
                final Cursor cursor = context.getContentResolver().query(this.infectionsUri, fields, selection, selectionArgs, null);

                if (cursor != null) {

                    int infectedCount = 0;
                    int riskCount = 0;

                    if (cursor.moveToFirst()) {

                        while (!cursor.isAfterLast()) {

                            final int type = cursor.getInt(0);

                            // Types other than 1 and 2 are read but not counted.
                            if (type == 1) {

                                infectedCount++;

                            } else if (type == 2) {

                                riskCount++;
                            }

                            cursor.moveToNext();
                        }

                    } else {

                        // An empty result also clears the stored infection status, and both counts
                        // become zero below.
                        final ApplicationSettings settings = ApplicationSettings.loadCache();

                        settings.setInfectionStatus(false);

                    }

                    // The counts are built in locals and published once the loop ends, so readers
                    // never see a mid-loop tally; a null cursor leaves the old values in place.
                    this.infectedCount = infectedCount;
                    this.riskCount = riskCount;

                }

                if (cursor != null) {

                    cursor.close();
                }

                break;
            }

            case 9: // uninstall the next pending package
            {
                synchronized (InfectionMonitor.lock) {

                    final boolean hasPackages = pendingPackages != null && pendingPackages.size() > 0;

                    // Takes the head of the list, so packages are uninstalled in list order.
                    final String package_name = hasPackages ? this.pendingPackages.remove(0) : null;

                    if (package_name != null) {

                        PackageUtility.uninstallPackage(MobileSecurityApplication.getAppContext(), package_name, this);

                    } else {

                        // An empty or missing queue ends the run.
                        pendingPackages = null;
                    }
                }

                break;
            }

            default:
                handled = false;
                break;

        }

        return handled;
    }

    @Override
    public final void onUninstallResult(final int result) {

        // A result of -1 continues the queue: any queued 9 is dropped first so only one next
        // uninstall is pending. With three packages queued, the first 9 and two -1 results start
        // all three, and a third -1 finds the list empty and sets it to null.
        if (result == -1) {

            // Continue with the next pending package
            handler.removeMessages(9);

            handler.sendEmptyMessage(9);

        } else {

            // Any other result abandons the rest of the queue.
            synchronized (lock) {

                pendingPackages = null;
            }
        }
    }

    final class InfectionObserver extends ContentObserver {

        private InfectionMonitor owner;

        InfectionObserver(final Handler observerThreadHandler) {

            super(observerThreadHandler);

            owner = InfectionMonitor.this;
        }

        @Override
        public final void onChange(boolean selfChange) {

            // Runs on the worker thread because the observer was built with that handler; it only
            // posts a recount rather than querying here.
            owner.handler.sendEmptyMessage(8);
        }
    }

}

/*
 * Implements SettingsService.Stub by spreading scan requests over background task workers and
 * storing configuration in UltralightSettings. The constructor records the context statically and
 * builds the Scheduler. initialize() then creates three FileScanner workers, a primary FileScanner
 * and a DnsCheckTask reporter, resets unfinished jobs in DatabaseScanStore and starts each
 * worker's thread. A RemovalHandler is created and started on the first removal or uninstall
 * request. Plain file scans go to the least busy of the three workers, while requests of types 2
 * to 5 go to the primary worker. The three RemoteCallbackLists are handed to the workers that
 * report through them.
 */
package app.core;

import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.RemoteCallbackList;
import android.text.TextUtils;

import com.telteno.ufo.ScannerModuleInfo;
import com.telteno.ufo.SettingException;
import com.telteno.ufo.UltraLightServiceBase;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ScannerService extends SettingsService.Stub {
    /**
     * Static so getContext and clearAppData work without an instance; each constructor call
     * overwrites it.
     */
    private static Context appContext;
    public static boolean initialized = false;
    public final Scheduler notifier;
    FileScanner[] workers;
    public FileScanner primaryWorker;
    DnsCheckTask reporter;
    private RemovalHandler removalHandler;
    public List<ScanItem> jobs;
    /**
     * Guards enabled; setAutoScan and getEnabled both synchronize on it.
     */
    public Object lock = new Object();
    public boolean enabled = false;
    /**
     * Cleared under lock by UltralightService when it is bound or restarted.
     */
    public boolean stopRequested = false;
    private UltralightSettings settings;
    public RemoteCallbackList<IScanCallback> scanCallbacks;
    public RemoteCallbackList<IScanObserver> observers;
    public RemoteCallbackList<IResultListener> resultListeners;

    /**
     * Builds no callback lists and starts no threads; workers holds a single null slot, and
     * primaryWorker and reporter stay null.
     */
    protected ScannerService() {
        this.settings = null;
        this.notifier = null;
        this.workers = new FileScanner[1];
        this.workers[0] = null;
        this.primaryWorker = null;
        this.reporter = null;
    }

    public ScannerService(Context context, UltraLightServiceBase ultraLightServiceBase) throws CertificateException {
        // Set before initialize(), which reads appContext for UrlFactory and DatabaseScanStore.
        appContext = context;
        this.notifier = new Scheduler(context, ultraLightServiceBase);
        initialize();
    }

    private void initialize() {
        // UrlFactory is set up with credentials and a RetryBarrier before any worker is created.
        UrlFactory.init(appContext, CredentialsProvider.get(), new RetryBarrier());
        this.settings = UltralightSettings.getInstance();
        this.scanCallbacks = new RemoteCallbackList<>();
        this.observers = new RemoteCallbackList<>();
        this.resultListeners = new RemoteCallbackList<>();
        // The three pool workers and the primary worker share scanCallbacks, the Scheduler and the
        // DatabaseScanStore instance.
        this.workers = new FileScanner[3];
        for (int i = 0; i < 3; i++) {
            this.workers[i] = new FileScanner(this.scanCallbacks, this.notifier, DatabaseScanStore.getInstance(appContext));
        }
        this.primaryWorker = new FileScanner(this.scanCallbacks, this.notifier, DatabaseScanStore.getInstance(appContext));
        this.reporter = new DnsCheckTask(this.notifier, DatabaseScanStore.getInstance(appContext), this.resultListeners);
        DatabaseScanStore instance = DatabaseScanStore.getInstance(appContext);
        // Jobs left in state 0 or 1 by an earlier run are moved to state 3
        ContentValues contentValues = new ContentValues();
        // Besides moving c2 to 3, each such row gets c5 = 100. The filter reads "c2 = 1 OR c2 =
        // 0". A nonzero count triggers a change notification on jobsUri and a debug log line.
        contentValues.put("c2", 3);
        contentValues.put("c5", Integer.valueOf(100));
        int update = instance.db.updateRows("t1", contentValues, "c2 = " + 1 + " OR " + "c2" + " = " + 0, null);
        if (update > 0) {
            instance.notifyChange(instance.jobsUri, -1L);
            String format = String.format(Locale.US, "%d jobs were not completed properly last time service was running.", Integer.valueOf(update));
            if (format != null) {
                UltralightLog.debug("Ultralight", format);
            }
        }
        List<ScanItem> pendingJobs = new ArrayList<>();
        if (pendingJobs.size() > 0) {
            this.jobs = pendingJobs;
            pendingJobs.size();
        } else {
            this.jobs = null;
        }
        this.removalHandler = null;
        // Threads start only after every worker exists and stale jobs are reset; the primary
        // worker and the reporter start last.
        for (TaskWorker taskWorker : this.workers) {
            taskWorker.thread.getId();
            taskWorker.thread.start();
        }
        TaskWorker taskWorker2 = this.primaryWorker;
        taskWorker2.thread.getId();
        taskWorker2.thread.start();
        TaskWorker taskWorker3 = this.reporter;
        taskWorker3.thread.getId();
        taskWorker3.thread.start();
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * Queues one path on the RemovalHandler, creating and starting it on first use, as scanPaths,
     * removePaths and scheduleScan also do.
     */
    public final void queueScan(String str, boolean z, boolean z2) {
        if (this.removalHandler == null) {
            this.removalHandler = new RemovalHandler(this.notifier, DatabaseScanStore.getInstance(appContext), this.observers);
            TaskWorker taskWorker = this.removalHandler;
            taskWorker.thread.getId();
            taskWorker.thread.start();
        }
        this.removalHandler.enqueueDeletePath(str, z, z2);
    }

    @Override
    public final boolean scanPaths(List<String> list) {
        // A null or empty list returns false without creating the RemovalHandler.
        if (list == null || list.isEmpty()) {
            return false;
        }
        if (this.removalHandler == null) {
            this.removalHandler = new RemovalHandler(this.notifier, DatabaseScanStore.getInstance(appContext), this.observers);
            TaskWorker taskWorker = this.removalHandler;
            taskWorker.thread.getId();
            taskWorker.thread.start();
        }
        // Differs from removePaths only in passing false instead of true; both return true only
        // when enqueueBatchDelete returns a positive value.
        return this.removalHandler.enqueueBatchDelete(false, list) > 0;
    }

    @Override
    public final boolean removePaths(List<String> list) {
        if (this.removalHandler == null) {
            this.removalHandler = new RemovalHandler(this.notifier, DatabaseScanStore.getInstance(appContext), this.observers);
            TaskWorker taskWorker = this.removalHandler;
            taskWorker.thread.getId();
            taskWorker.thread.start();
        }
        return this.removalHandler.enqueueBatchDelete(true, list) > 0;
    }

    @Override
    public final boolean registerObserver(IScanObserver iScanObserver) {
        boolean z = false;
        if (iScanObserver != null) {
            // A newly registered observer is sent the handler's current status at once, if the
            // handler exists.
            z = this.observers.register(iScanObserver);
            if (z && this.removalHandler != null) {
                this.removalHandler.sendStatusTo(iScanObserver);
            }
        }
        return z;
    }

    @Override
    public final void unregisterObserver(IScanObserver iScanObserver) {
        if (iScanObserver != null) {
            this.observers.unregister(iScanObserver);
        }
    }

    @Override
    public final long getScanTime(String str) {
        // Checks credentials, then queues a type 1 scan of the path on a pool worker and returns
        // what enqueue returns.
        checkCredentials();
        return enqueueFileScan(str, false, false);
    }

    /**
     * A null path returns 0 and queues nothing; otherwise the result of enqueue for request type 1
     * is returned.
     */
    public final long enqueueFileScan(String str, boolean z, boolean z2) {
        if (str != null) {
            // Prefer an idle worker, otherwise the one with the shortest queue
            int i = Integer.MAX_VALUE;
            int i2 = 0;
            for (int i3 = 0; i3 < this.workers.length; i3++) {
                if (this.workers[i3].isIdle()) {
                    return this.workers[i3].enqueue(1, str, false, z, z2, null);
                }
                int queueSize = this.workers[i3].queueSize();
                // Strict less-than keeps the lowest index on ties: with no idle worker and queue
                // sizes 4, 2, 2, the job goes to index 1.
                if (queueSize < i) {
                    i = queueSize;
                    i2 = i3;
                }
            }
            return this.workers[i2].enqueue(1, str, false, z, z2, null);
        }
        return 0L;
    }

    @Override
    public final long getScanTimeWithFlag(String str, boolean z) {
        // Request types 2 to 5 all go to the primary worker with the jobs list, not to the pool.
        checkCredentials();
        if (str != null) {
            return this.primaryWorker.enqueue(2, str, z, false, false, this.jobs);
        }
        return 0L;
    }

    @Override
    public final long getScanCount() {
        checkCredentials();
        return this.primaryWorker.enqueue(3, null, false, false, false, this.jobs);
    }

    @Override
    public final long getRetryCount(boolean z) {
        checkCredentials();
        return this.primaryWorker.enqueue(4, null, z, false, false, this.jobs);
    }

    @Override
    public final long getTimeout(boolean z) {
        checkCredentials();
        return this.primaryWorker.enqueue(5, null, z, false, false, this.jobs);
    }

    @Override
    public final ScannerModuleInfo getModuleInfo() {
        return new ScannerModuleInfo("1.4.253600");
    }

    @Override
    public final void setScanInterval(long j) {
        // Zero and negative values are ignored; a positive one is treated as a task id and
        // cancelled everywhere by a CleanupThread, off the calling thread.
        if (j > 0) {
            new CleanupThread(this, j).start();
        }
    }

    @Override
    public final boolean registerCallback(IScanCallback iScanCallback) {
        if (iScanCallback != null) {
            return this.scanCallbacks.register(iScanCallback);
        }
        return false;
    }

    @Override
    public final void setCallback(IScanCallback iScanCallback) {
        // Removes the callback from scanCallbacks, the list registerCallback adds to.
        if (iScanCallback != null) {
            this.scanCallbacks.unregister(iScanCallback);
        }
    }

    @Override
    public final boolean checkFile(String str, boolean z) {
        // Stores the boolean under key str; every key except ULSETT_a4 requires credentials first.
        if (str == null) {
            return false;
        }
        if (!str.equals("ULSETT_a4")) {
            checkCredentials();
        }
        return this.settings.setBoolean(str, z);
    }

    @Override
    public final boolean isKnownThreat(String str) {
        try {
            // Reads a boolean setting; a SettingException gives false.
            return this.settings.getBoolean(str);
        } catch (SettingException e) {
            return false;
        }
    }

    @Override
    public final void scheduleScan(long j, boolean z) {
        if (this.removalHandler == null) {
            this.removalHandler = new RemovalHandler(this.notifier, DatabaseScanStore.getInstance(appContext), this.observers);
            TaskWorker taskWorker = this.removalHandler;
            taskWorker.thread.getId();
            taskWorker.thread.start();
        }
        this.removalHandler.enqueueUninstall(j, z);
    }

    @Override
    public final boolean removeFile(String str) {
        // Stores the string under ULSETT_z19 and returns whether the write succeeded.
        return this.settings.setString("ULSETT_z19", str);
    }

    @Override
    public final boolean matchesPattern(String str, String str2) {
        // Both values must be non-empty.
        if (TextUtils.isEmpty(str) || TextUtils.isEmpty(str2)) {
            return false;
        }
        try {
            // These are the two keys checkCredentials tests; && skips the second write when the
            // first returns false.
            return this.settings.setString("ULSETT_z13", str) && this.settings.setString("ULSETT_z14", str2);
        } catch (SettingException e) {
            return false;
        }
    }

    @Override
    public final void handleIntent(Intent intent) {
        // The Scheduler gets the intent, and its URI string is persisted; a null intent is stored
        // as an empty string.
        this.notifier.contentIntent = intent;
        this.settings.setString("ULSETT_z16", intent == null ? "" : intent.toUri(0));
    }

    @Override
    public final void resetScan() {
        // Cancels all tasks on the three pool workers and the primary worker from a new thread, so
        // the call returns without waiting.
        new Thread() {
            @Override
            public final void run() {
                for (FileScanner fileScanner : ScannerService.this.workers) {
                    fileScanner.cancelAll();
                }
                ScannerService.this.primaryWorker.cancelAll();
            }
        }.start();
    }

    @Override
    public final boolean isSupported(int i) {
        // Only 0, 1 and 2 are stored under ULSETT_z27; other values return false and write
        // nothing.
        if (i != 0 && i != 1 && i != 2) {
            return false;
        }
        return this.settings.setLong("ULSETT_z27", i);
    }

    @Override
    public final boolean isScanDue(long j) {
        // Only 0 and 1 are stored under ULSETT_z29.
        if (j != 0 && j != 1) {
            return false;
        }
        return this.settings.setLong("ULSETT_z29", j);
    }

    @Override
    public final boolean isPathExcluded(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        // Sets ULSETT_z27 to 2 and stores the string under ULSETT_z36, which on its own lets
        // checkCredentials pass; the string is not written if the first write returns false.
        return this.settings.setLong("ULSETT_z27", 2L) && this.settings.setString("ULSETT_z36", str);
    }

    @Override
    public final boolean setLogger(ILogger iLogger) {
        if (iLogger != null) {
            // All UltralightLog output goes to this backend from now on; null is rejected.
            UltralightLog.setBackend(iLogger);
            return true;
        }
        return false;
    }

    @Override
    public final boolean unregisterListener(IResultListener iResultListener) {
        if (iResultListener != null) {
            // Adds the listener to resultListeners, the list the reporter was built with;
            // setResultListener removes it again.
            return this.resultListeners.register(iResultListener);
        }
        return false;
    }

    @Override
    public final void setResultListener(IResultListener iResultListener) {
        if (iResultListener != null) {
            this.resultListeners.unregister(iResultListener);
        }
    }

    @Override
    public final long getLastUpdate() {
        checkCredentials();
        // Checks credentials, then returns whatever stop() on the reporter returns.
        return this.reporter.stop();
    }

    @Override
    public final void setLastUpdate(final long j) {
        // Negative ids are ignored; otherwise the reporter cancels the id on a new thread.
        if (j < 0) {
            return;
        }
        new Thread() {
            @Override
            public final void run() {
                ScannerService.this.reporter.cancelTask(j);
            }
        }.start();
    }

    @Override
    public final void setAutoScan(boolean z) {
        synchronized (this.lock) {
            this.enabled = z;
        }
    }

    @Override
    public final boolean isFileScanned(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        // Stores a non-empty string under ULSETT_z37.
        return this.settings.setString("ULSETT_z37", str);
    }

    @Override
    public final boolean showNotification(Notification notification, int i) {
        Scheduler scheduler = this.notifier;
        // A null notification or an id of 0 is rejected before any state changes.
        if (notification == null || i == 0) {
            return false;
        }
        // The notification is kept on the Scheduler, ULSETT_z33 is set, and foreground mode starts
        // with it; on API 26 and above the channel id is saved as well.
        scheduler.notification = notification;
        UltralightSettings.getInstance().setBoolean("ULSETT_z33", true);
        scheduler.service.startForegroundMode(i, notification);
        if (Build.VERSION.SDK_INT >= 26) {
            String channelId = notification.getChannelId();
            if (!TextUtils.isEmpty(channelId) && i != 0) {
                UltralightSettings ultralightSettings = UltralightSettings.getInstance();
                ultralightSettings.setString("ULSETT_z39", channelId);
                // ULSETT_z38 is written straight through SharedPreferences only when it has a
                // default and differs from the new id; listeners hear of the change only if commit
                // succeeds.
                if (ultralightSettings.defaults.containsKey("ULSETT_z38") && ultralightSettings.getInt("ULSETT_z38") != i) {
                    SharedPreferences.Editor editor = ultralightSettings.prefs.edit();
                    editor.putInt("ULSETT_z38", i);
                    if (editor.commit()) {
                        ultralightSettings.notifyListeners("ULSETT_z38", Integer.valueOf(i));
                    }
                }
            }
        }
        return true;
    }

    @Override
    public final void stopScan() {
        Scheduler scheduler = this.notifier;
        // Clears ULSETT_z33 and the stored notification. If the Scheduler is still active, its own
        // notification built from scanningText replaces it; otherwise foreground mode ends.
        UltralightSettings.getInstance().setBoolean("ULSETT_z33", false);
        scheduler.notification = null;
        if (scheduler.isActive()) {
            // Fall back to the built-in notification while work is still running
            Notification notification = scheduler.buildNotification(scheduler.scanningText, scheduler.builder);
            scheduler.service.startForegroundMode(342424, notification);
        } else {
            scheduler.service.stopForegroundMode();
        }
    }

    private void checkCredentials() {
        if (!TextUtils.isEmpty("https://tokens.scanner.example/v1/tokens")) {
            // Throws when the ULSETT_z13 or ULSETT_z14 value is empty and ULSETT_z36 is empty too.
            // For example, z13 set, z14 empty and z36 set passes, while z13 set and both z14 and
            // z36 empty throws.
            boolean equals = this.settings.getString("ULSETT_z13").equals("");
            boolean equals2 = this.settings.getString("ULSETT_z14").equals("");
            boolean equals3 = this.settings.getString("ULSETT_z36").equals("");
            if ((equals || equals2) && equals3) {
                throw new IllegalStateException("Username or password for the service not set.", null);
            }
        }
    }

    public final boolean getEnabled() {
        boolean z;
        synchronized (this.lock) {
            z = this.enabled;
        }
        return z;
    }

    public static void clearAppData() {
        // Deletes DatabaseScanStore app data from before the current time; it relies on
        // appContext, which a constructor sets.
        DatabaseScanStore.getInstance(appContext).deleteAppDataBefore(System.currentTimeMillis());
    }

    public final boolean isReady() {
        // True only when all three pool workers, the primary worker and the reporter are idle; the
        // RemovalHandler is not checked.
        boolean z = true;
        for (TaskWorker taskWorker : this.workers) {
            z = z && taskWorker.isIdle();
        }
        return z && this.primaryWorker.isIdle() && this.reporter.isIdle();
    }

    /**
     * Each constant carries an int code from 1 to 13, in declaration order.
     */
    public enum ScanResult {
        ERROR(1),
        UNKNOWN(2),
        CLEAN(3),
        INFECTED(4),
        INFECTED_PUA(5),
        CANCELLED(6),
        EXPIRED(7),
        UNKNOWN_PARTIAL(8),
        AUTHENTICATION_ERROR(9),
        USE_SKELETON(10),
        UNKNOWN_SKIPPED(11),
        IDLE_SCAN_SIZE_LIMIT_EXCEEDED(12),
        ERROR_NO_NETWORK(13);
        
        public final int code;

        ScanResult(int i) {
            this.code = i;
        }
    }
}

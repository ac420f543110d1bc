/*
 * Tracks one antivirus scan job and turns the scan service's binder callbacks into state on the
 * main thread. Callbacks post messages to a main-looper Handler, whose handleMessage updates the
 * counters, the ScanningState and the job id. ScanStatusPoller sends a poll message every 350 ms
 * from its own thread so checkProgress can decide whether ScanProgressHandler must redraw. A scan
 * begins when MSG_START_MANUAL_SCAN is handled and enters SCANNING_FILES when the service reports
 * it started, or it is restored from the jobs content provider by hasActiveScan. Completion or
 * error stops the poller, and getFragmentClass maps the resulting state to the screen to show.
 */
package com.telteno.ms.ui;

import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.ITrackingHelper;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ufo.Infection;

import java.io.File;
import java.lang.ref.WeakReference;

import app.core.AntiVirusController;
import app.core.IScanCallback;
import app.core.InfectionMonitor;
import app.core.NotificationHelper;
import app.core.ProtectionManager;
import app.core.SettingsService;

public class ScanStateHandler implements Handler.Callback {
    private final int NONE = -1;
    /**
     * Message codes dispatched by handleMessage; the binder callbacks and the poller post them to
     * handler.
     */
    private final int MSG_POLL_PROGRESS = 500;
    private final int MSG_START_MANUAL_SCAN = 501;
    private final int MSG_STOP_SCAN = 502;
    private final int MSG_POLL_STOPPED = 503;
    private final int MSG_SCAN_STARTED = 504;
    private final int MSG_SCAN_COMPLETE = 505;
    private final int MSG_INFECTION_FOUND = 506;
    private final int MSG_TOTAL_UPDATED = 507;
    private final int MSG_FILE_PATH = 508;
    private final int MSG_ITEM_DONE = 509;
    private final int MSG_RESUME_SCAN = 510;
    private final int MSG_ERROR = 511;
    private final int MSG_ITEM_SCANNED = 512;
    /**
     * Bound to the main looper, so handleMessage and every counter change it makes run on the UI
     * thread.
     */
    final Handler handler;
    ScanProgressHandler progressHandler = null;
    private final ScanStatusPoller statusPoller;
    private WeakReference<MainActivity> activityRef;
    private boolean stalled = false;
    /**
     * Incremented once per MSG_ITEM_DONE or restored from the jobs table; ScanProgressHandler
     * reads it directly.
     */
    int processedCount = 0;
    private int infectionCount = 0;
    /**
     * Counts seen at the previous poll; checkProgress compares the current counts against them to
     * detect change.
     */
    private int lastProcessedCount = 0;
    private int lastInfectionCount = 0;
    int totalCount;
    /**
     * Stays -1 until checkProgress or the poller's stop sets it to totalCount * 1.01 truncated;
     * e.g. 1000 gives 1010, and 50 gives 50.
     */
    int progressMax = -1;
    boolean infectionListPending = true;
    Uri currentFileUri = null;
    private long lastUpdateTime = 0;
    /**
     * volatile, so a write made on one thread is seen by readers on other threads.
     */
    volatile ScanningState state;
    /**
     * Set when a stop is sent for a known job; getFragmentClass then forces FINISHED, and
     * MSG_SCAN_COMPLETE no longer ignores a repeated completion.
     */
    boolean stopRequested;
    // Binder callbacks are forwarded to the main-thread handler
    private final IScanCallback.Stub scanCallback = new IScanCallback.Stub() {
        @Override
        public final void onPathError(String path, int errorCode, long id) {
            // Forwarded for any job id, unlike the other callbacks; the id travels as the message
            // object and the error code as arg1.
            handler.sendMessage(handler.obtainMessage(MSG_ITEM_SCANNED, errorCode, 0, Long.valueOf(id)));
        }

        @Override
        public final void onScanStarted(int errorCode, long id) {
            // Only code 5 for the current job moves the state on; start reports with any other
            // code are dropped.
            if (id == jobId && 5 == errorCode) {
                handler.sendEmptyMessage(MSG_SCAN_STARTED);
            }
        }

        @Override
        public final void onCountUpdate(int progress, int status, long id) {
            if (id == jobId) {
                // Progress is packed in, but the handler reads only jobId and status.
                handler.sendMessage(handler.obtainMessage(MSG_SCAN_COMPLETE, new CallbackData(id, progress, status, 0, null)));
            }
        }

        @Override
        public final void onInfectionFound(Infection infection, long id) {
            if (id == jobId) {
                handler.sendEmptyMessage(MSG_INFECTION_FOUND);
            }
        }

        @Override
        public final void onScanFinished(int total, long id) {
            if (id == jobId) {
                // The reported total reaches the handler, which stores it as totalCount.
                handler.sendMessage(handler.obtainMessage(MSG_TOTAL_UPDATED, new CallbackData(id, 0, 0, total, null)));
            }
        }

        @Override
        public final void onPathResult(String path, int status, long id) {
            if (id == jobId) {
                handler.sendMessage(handler.obtainMessage(MSG_ITEM_DONE));
            }
        }

        @Override
        public final void onPathStarted(String path, long id) {
            if (id == jobId) {
                handler.sendMessage(handler.obtainMessage(MSG_FILE_PATH, new CallbackData(id, 0, 0, 0, path)));
            }
        }
    };
    private final Uri jobsUri;
    /**
     * -1 means no job; every callback except onPathError is dropped unless its id matches this.
     */
    private long jobId = -1;

    public ScanStateHandler() {
        activityRef = new WeakReference<>(null);
        state = ScanningState.IDLE;
        handler = new Handler(Looper.getMainLooper(), this);
        statusPoller = new ScanStatusPoller((byte) 0);
        progressHandler = new ScanProgressHandler(this);
        // Jobs table of this package's own content provider, used to restore a running job and to
        // look up an error type.
        jobsUri = Uri.parse("content://" + MobileSecurityApplication.getAppContext().getPackageName() + ".ScanContentProvider/jobs");
    }

    public final synchronized void notifyActivity() {
        MainActivity mainActivity = activityRef.get();
        if (mainActivity != null) {
            mainActivity.uiHandler.sendEmptyMessage(7004);
        }
    }

    final class ScanStatusPoller implements Runnable {
        private Handler pollThreadHandler;
        private HandlerThread pollThread;
        private Handler uiHandler;
        private ScanStateHandler owner = ScanStateHandler.this;

        private volatile boolean polling = false;

        private ScanStatusPoller() {
        }

        ScanStatusPoller(byte b) {
            this();
        }

        @Override
        public final synchronized void run() {
            // Returns once polling is cleared, so a run still queued after stop does nothing.
            if (pollThreadHandler == null || pollThread == null || !polling) {
                return;
            }
            if (uiHandler != null) {
                uiHandler.sendEmptyMessage(MSG_POLL_PROGRESS);
            }
            if (pollThreadHandler != null) {
                // Reposts itself, giving one MSG_POLL_PROGRESS to the main handler about every 350
                // ms.
                pollThreadHandler.postDelayed(this, 350L);
            }
        }

        final synchronized void start(Handler hHandler) {
            // Does nothing while already polling, so repeated started or resume messages never
            // create a second thread.
            if (polling) {
                return;
            }
            uiHandler = hHandler;
            polling = true;
            pollThread = new HandlerThread("poll scan progress");
            pollThread.start();
            pollThreadHandler = new Handler(pollThread.getLooper());
            pollThreadHandler.post(this);
        }

        final synchronized void stop() {
            if (polling) {
                polling = false;
                pollThreadHandler.removeCallbacksAndMessages(this);
                pollThread.quit();
                pollThread = null;
                pollThreadHandler = null;
                SettingsService scanService = ScanStateHandler.getScanService();
                if (scanService != null) {
                    // Fixes the final maximum from the known total before polling ends, using the
                    // same formula as checkProgress.
                    owner.progressMax = (int) (owner.totalCount * 1.01f);
                    try {
                        scanService.setCallback(owner.scanCallback);
                    } catch (RemoteException e) {
                    }
                }
                // The main handler hides the progress bars on this message.
                uiHandler.sendEmptyMessage(MSG_POLL_STOPPED);
                uiHandler = null;
            }
        }
    }

    final class CallbackData {
        final long jobId;
        final int status;
        final String path;
        private int progress;
        final int total;
        private Infection infection;
        private ScanStateHandler owner = ScanStateHandler.this;

        CallbackData(long id, int progress, int status, int total, String path) {
            jobId = id;
            this.progress = progress;
            this.status = status;
            this.total = total;
            this.path = path;
            infection = null;
        }
    }

    enum ScanningState {
        IDLE,
        MANUAL_SCAN_STARTED,
        SCANNING_FILES,
        FINISHED,
        ERROR
    }

    @Override
    public boolean handleMessage(Message message) {
        CallbackData obj;
        boolean returnValue = true;
        switch (message.what) {
            case MSG_START_MANUAL_SCAN:
                // Clears the counters and sets jobId to -1 before the service is asked for a new
                // job.
                resetState();
                lastUpdateTime = System.currentTimeMillis();
                progressHandler.updateDisplay(false);
                SettingsService scanService = getScanService();
                if (scanService != null) {
                    try {
                        state = ScanningState.MANUAL_SCAN_STARTED;
                        scanService.registerCallback(scanCallback);
                        // The value returned by getTimeout(false) becomes the job id that filters
                        // later callbacks.
                        jobId = scanService.getTimeout(false);
                        TrackingHelper.getInstance().track(8, "manual");
                        notifyActivity();
                    } catch (RemoteException remoteException) {
                        // A failed binder call returns the state to IDLE instead of leaving it
                        // half-started.
                        state = ScanningState.IDLE;
                    }
                } else {
                    state = ScanningState.IDLE;
                }
                returnValue = true;
                break;

            case MSG_STOP_SCAN:
                // Without a job id there is nothing to stop, and stopRequested stays false.
                if (jobId != -1) {
                    try {
                        scanService = getScanService();
                        if (scanService != null) {
                            scanService.resetScan();
                        }
                    } catch (RemoteException remoteException) {
                    }
                    stopRequested = true;
                    returnValue = true;
                }

                break;

            case MSG_POLL_PROGRESS:
                // Redraws only when counts changed or the stalled flag flipped, not on every 350
                // ms tick.
                if (checkProgress()) {
                    progressHandler.updateDisplay(stalled);
                }
                returnValue = true;
                break;
            case MSG_POLL_STOPPED:
                progressHandler.setProgressVisible(false);
                return true;
            case MSG_FILE_PATH:
                obj = (CallbackData) message.obj;
                if (obj != null) {
                    Uri uri = Uri.fromFile(new File(obj.path));
                    currentFileUri = uri;
                }
                break;
            case MSG_INFECTION_FOUND:
                infectionCount++;
                // Only the first infection of a run sets the cached infection status.
                if (infectionCount == 1) {
                    ApplicationSettings.loadCache().setInfectionStatus(true);
                }
                break;
            case MSG_ITEM_DONE:
                processedCount++;
                break;
            case MSG_ITEM_SCANNED:
                int errorType = 0;
                // Reads column c1 of this job's row as the error type; it stays 0 when the cursor
                // is null or the row is missing.
                long id = (long) message.obj;
                String[] projection = new String[]{"c1"};
                String whereClause = "_id = ?";
                String[] selectionArgs = new String[]{String.valueOf(id)};
                Cursor query = MobileSecurityApplication.getAppContext().getContentResolver().query(jobsUri, projection, whereClause, selectionArgs, null);
                if (query != null) {
                    errorType = query.moveToFirst() ? query.getInt(0) : 0;
                    query.close();
                }
                ITrackingHelper instance = TrackingHelper.getInstance();
                Object[] objArr = new Object[2];
                objArr[0] = message.arg1;
                objArr[1] = errorType;
                instance.track(67, objArr);
                returnValue = true;
                break;
            case MSG_ERROR:
                state = ScanningState.ERROR;
                returnValue = true;
                break;
            case MSG_RESUME_SCAN:
                lastUpdateTime = System.currentTimeMillis();
                progressHandler.updateDisplay(false);
                scanService = getScanService();
                if (scanService != null) {
                    try {
                        state = ScanningState.SCANNING_FILES;
                        scanService.registerCallback(scanCallback);
                        // Resume skips the started callback and polls at once; the early return
                        // keeps the IDLE fallback below from running.
                        statusPoller.start(handler);
                        notifyActivity();
                        return true;
                    } catch (RemoteException remoteException2) {
                    }
                }

                // Reached when no service exists or registration threw.
                state = ScanningState.IDLE;
                returnValue = true;
                break;
            case MSG_SCAN_COMPLETE:
                obj = (CallbackData) message.obj;
                if (obj == null || obj.jobId != jobId) {
                    return true;
                }
                // Status 3 moves the scan to ERROR; any other status finishes it.
                if (obj.status != 3) {
                    // A repeated completion is ignored once FINISHED, unless a stop was requested.
                    if (!(state != ScanningState.FINISHED || stopRequested)) {
                        return true;
                    }
                    statusPoller.stop();
                    state = ScanningState.FINISHED;
                    notifyActivity();
                    if (infectionCount <= 0) {
                        return true;
                    }
                    // A notification is shown only when this run counted at least one infection.
                    new NotificationHelper(MobileSecurityApplication.getAppContext()).showNotification(-5);
                    return true;
                }
                statusPoller.stop();
                state = ScanningState.ERROR;
                notifyActivity();
                return true;
            case MSG_TOTAL_UPDATED:
                obj = (CallbackData) message.obj;
                if (obj == null) {
                    return true;
                }
                totalCount = obj.total;
                break;

            case MSG_SCAN_STARTED:
                state = ScanningState.SCANNING_FILES;
                statusPoller.start(handler);
                break;
            default:
                return false;
        }
        return returnValue;
    }

    /**
     * Loads the newest job row whose c2 is 1. If one exists, it copies total, processed and
     * infection counts and the id, then posts MSG_RESUME_SCAN to register the callback again and
     * start polling.
     */
    private boolean restoreScanState() {
        String[] projection = new String[]{"c1", "c8", "c6", "c7", "_id"};
        String whereClause = "c2 = ?";
        String[] strArr2 = new String[1];
        strArr2[0] = Integer.toString(1);
        Cursor query = MobileSecurityApplication.getAppContext().getContentResolver().query(jobsUri, projection, whereClause, strArr2, "_id DESC LIMIT 1");
        boolean found = false;
        if (query != null) {
            if (query.moveToFirst()) {
                query.getInt(0);
                totalCount = query.getInt(1);
                processedCount = query.getInt(2);
                infectionCount = query.getInt(3);
                if (this.infectionCount > 0) {
                    ApplicationSettings.loadCache().setInfectionStatus(true);
                }
                this.jobId = query.getLong(4);
                state = ScanningState.SCANNING_FILES;
                found = true;
                handler.sendEmptyMessage(MSG_RESUME_SCAN);
            }
            query.close();
        }
        return found;
    }

    final boolean hasActiveScan() {
        // An active in-memory state answers at once; otherwise the jobs table is consulted, which
        // may resume a scan.
        return (state == ScanningState.MANUAL_SCAN_STARTED || state == ScanningState.SCANNING_FILES) ? true : restoreScanState();
    }

    /**
     * Returns to IDLE with counters zeroed and no job, leaving totalCount unchanged.
     */
    final void resetState() {
        state = ScanningState.IDLE;
        processedCount = 0;
        infectionCount = 0;
        progressMax = -1;
        stopRequested = false;
        infectionListPending = true;
        lastProcessedCount = 0;
        lastInfectionCount = 0;
        currentFileUri = null;
        lastUpdateTime = 0;
        stalled = false;
        jobId = -1;
    }

    // Returns true when the progress display needs refreshing
    private synchronized boolean checkProgress() {
        if (getScanService() == null) {
            state = ScanningState.IDLE;
            return false;
        }
        // The maximum is recomputed on every tick from the latest total.
        progressMax = (int) (totalCount * 1.01f);
        if (this.processedCount != this.lastProcessedCount || this.infectionCount != this.lastInfectionCount) {
            lastProcessedCount = processedCount;
            lastInfectionCount = infectionCount;
            stalled = false;
            lastUpdateTime = System.currentTimeMillis();
            return true;
        } else if (currentFileUri != null) {
            long nowcoold = System.currentTimeMillis() - lastUpdateTime;
            boolean old = stalled;
            stalled = nowcoold > 10000;
            return stalled != old;
        } else {
            // Before any file path is known, the timer keeps restarting, so waiting for the first
            // file never counts as a stall.
            lastUpdateTime = System.currentTimeMillis();
            return false;
        }
    }

    /**
     * Attaching stores the activity; detaching clears it only when the same activity calls, so a
     * different one leaves the reference unchanged.
     */
    final void setActivity(boolean attach, MainActivity mainActivity) {
        boolean sameActivity = mainActivity == activityRef.get();
        if (attach || sameActivity) {
            activityRef = new WeakReference<>(!attach ? null : mainActivity);
        }
    }

    /**
     * Null when the protection manager has no controller; callers treat null as no scan.
     */
    static SettingsService getScanService() {
        AntiVirusController asControl = ProtectionManager.getInstance().antiVirusController;
        return asControl != null ? asControl.getService() : null;
    }

    /**
     * No service forces IDLE; otherwise the answer comes from hasActiveScan, which may restore a
     * job.
     */
    public final synchronized boolean isScanning() {
        boolean scanning = false;
        if (getScanService() == null) {
            state = ScanningState.IDLE;
        } else if (hasActiveScan()) {
            scanning = true;
        }
        return scanning;
    }

    public final Class<? extends Fragment> getFragmentClass() {
        // A requested stop always shows as FINISHED, whatever state the callbacks left.
        if (stopRequested) {
            state = ScanningState.FINISHED;
        }
        switch (state) {
            case IDLE:
                return AntiVirusFragmentIdle.class;
            case SCANNING_FILES:
            case MANUAL_SCAN_STARTED:
                return AntiVirusBaseFragmentScanning.class;
            case FINISHED:
                InfectionMonitor infectionStatusHolder = ProtectionManager.getInstance().infectionMonitor;
                // A finished run with any infected or risk items leads to the infections screen.
                return infectionStatusHolder.infectedCount + infectionStatusHolder.riskCount > 0 ? AntiVirusFragmentInfections.class : AntiVirusFragmentFinished.class;
            case ERROR:
                return AntiVirusFragmentIdle.class;
            default:
                return AntiVirusFragmentIdle.class;
        }
    }
}

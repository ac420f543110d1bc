/*
 * Runs as an Android service that owns a ScannerService core and drives it from start intents,
 * binding, setting changes and timed tasks posted on one Handler. onStartCommand turns an integer
 * start type into actions such as queueing scans, recording screen or charging state, or
 * scheduling a restart, then may enter foreground mode and stop itself when nothing was done.
 * updateWakeState ties the periodic sync and telemetry tasks and the CPU and Wi-Fi locks to the
 * a1/a5 settings and to screen, charging and network state. The boolean flags and the settings
 * timestamps read by ScheduledTask are the shared state, and onCreate must run first because it
 * creates core, settings, connectivity and handler.
 */
package com.telteno.ufo;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.telteno.ufo.network.NetworkStateChangeReceiver;

import java.security.cert.CertificateException;
import java.util.Date;

import app.core.CleanupThread;
import app.core.DbConstants;
import app.core.UltralightNetworkStatus;
import android.support.v4.app.NotificationCompat;
import app.core.ScanTelemetry;
import app.core.ScannerService;
import app.core.Scheduler;
import app.core.StopThread;
import app.core.TelemetryManager;
import app.core.TelemetryUploader;
import app.core.UltralightLog;
import app.core.UltralightSettings;

/**
 * Service that hosts the scanner core and schedules its background work.
 */
public class UltralightService extends UltraLightServiceBase
                               implements UltralightSettings.SettingListener {

    /** Diagnostic tag for logging */
    private static final String TAG = "Ultralight";

    /**
     * Sync interval in milliseconds: a day when {@code daily} is set,
     * otherwise half a day.
     */
    private static int getSyncInterval(boolean daily) {
        // Worked values: 24 * 60 * 60 * 1000 = 86,400,000 ms and 12 * 60 * 60 * 1000 = 43,200,000
        // ms, both within int range.
        return daily ? 24 * 60 * 60 * 1000 : 12 * 60 * 60 * 1000;
    }

    /**
     * Self-reposting Runnable whose due time is measured from a timestamp stored under settingid;
     * subclasses supply the work in onInterval and decide in shouldReschedule whether to post
     * again.
     */
    abstract class ScheduledTask implements Runnable {
        private final String settingid;
        private final int defaultdelayms;
        ScheduledTask(String appsetting, int defaultdelay) {
            settingid = appsetting;
            defaultdelayms = defaultdelay;
        }

        @Override
        public final void run() {
            long now = System.currentTimeMillis();
            // With a null settingid, lastsync stays 0, so difference is the whole epoch time and
            // the task fires on its first run.
            long lastsync = 0L;
            if (settingid != null) {
                lastsync = settings.getLong(settingid);
            }
            // Example with an interval of 86,400,000: if the stored time is 36,000,000 ms ago,
            // difference is below the interval, onInterval is skipped and delay becomes 50,400,000
            // ms, the time left until a full interval has passed.
            long difference = now - lastsync;
            long delay = defaultdelayms;
            // When due, delay keeps the full interval, so the next check is one interval after
            // this run.
            if (difference >= defaultdelayms) {
                onInterval(difference);
            } else {
                delay = lastsync + defaultdelayms - now;
            }
            if (shouldReschedule(delay)) {
                // Posts on the service's shared handler, which updateWakeState and onDestroy
                // clear.
                handler.postDelayed(this, delay);
            }
        }

        abstract boolean shouldReschedule(long waittime);

        abstract void onInterval(long elapsed);
    }

    final class SyncTask extends ScheduledTask {

        SyncTask() {
            // Due time is measured from the timestamp under "ULSETT_z17" with a one-day interval.
            super("ULSETT_z17", getSyncInterval(true));
        }

        @Override
        final void onInterval(long elapsed) {
            // elapsed is the time since the stored timestamp, at least one day when this runs.
            TelemetryManager.getInstance(getBaseContext())
                            .recordSignatureAge(elapsed);
            // The a15 setting picks the job code; the returned id is kept in pendingTaskId so the
            // next updateWakeState can pass it to a CleanupThread.
            if (settings.getBoolean("ULSETT_a15")) {
                pendingTaskId = core.primaryWorker.enqueue(8, null, false, true,
                                                       false, core.jobs);
            } else {
                pendingTaskId = core.primaryWorker.enqueue(6, null, false, true,
                                                       false, core.jobs);
            }
        }
        @Override
        final boolean shouldReschedule(long waittime) {
            // Reposts only when the wait is at most 12 hours: right after firing the wait is
            // 86,400,000 ms and the task stops, while with the timestamp 20 hours old the wait is
            // 4 hours and it is reposted.
            if (waittime <= getSyncInterval(false)) {
                TelemetryManager.getInstance(getBaseContext())
                                .recordUpdateInterval(waittime);
                return true;
            }
            return false;
        }
    }

    final class RestartTask extends ScheduledTask {
        RestartTask(int delay) {
            // No setting id, so the first run is always due; together with shouldReschedule
            // returning false this makes a one-shot task.
            super(null, delay);
        }

        @Override
        final void onInterval(long elapsed) {
            // record when the restart actually ran
            settings.setLong("ULSETT_z31", new Date().getTime());
            // Job code 7 is enqueued on the core's primary worker with the core's job list.
            core.primaryWorker.enqueue(7, null, false, false, false,
                                   core.jobs);
        }

        @Override
        final boolean shouldReschedule(long waittime) {
            return false;
        }
    }

    final class TelemetryUploadTask extends ScheduledTask {
        TelemetryUploadTask() {
            // Due time is measured from the "ULSETT_z20" timestamp with a one-day interval.
            super("ULSETT_z20", 24 * 60 * 60 * 1000);
        }

        /**
         * Runs on its own thread so rotating and sending stats does not block the handler thread.
         */
        private final Runnable atask = new Runnable() {
            @Override
            public final void run() {
                TelemetryManager telemetry =
                                    TelemetryManager.getInstance(getBaseContext());
                boolean uploaded = false;
                try {
                    ScanTelemetry rundata = telemetry.rotateStats();
                    if (null != rundata) {
                        TelemetryUploader uploader
                                = new TelemetryUploader(getBaseContext());
                        // The timestamp is advanced only after a successful send, so a failed or
                        // skipped upload leaves the task due.
                        uploaded = uploader.send(rundata);
                        if (uploaded) {
                            settings.setLong("ULSETT_z20", new Date().getTime());
                        }
                    }
                } finally {
                    // In finally, so the telemetry session ends even when rotating or sending
                    // throws, then with uploaded false.
                    telemetry.endSession(uploaded);
                }
            }
        };

        @Override
        final void onInterval(long elapsed) {
            new Thread(atask).start();
        }

        @Override
        final boolean shouldReschedule(long waittime) {
            // Same 12-hour rule as SyncTask: after a run the wait is a full day and the task is
            // not reposted until updateWakeState posts it again.
            return waittime <= 12 * 60 * 60 * 1000L;
        }
    }

    /** Scanner core */
    private ScannerService core;

    // State tracking information
    private WifiManager.WifiLock lockWifi;
    private PowerManager.WakeLock lockCpu;
    private boolean bound;
    private boolean a1Enabled;
    private boolean a5Enabled;
    private boolean stopped = false;
    private boolean busy = false;
    private boolean charging = false;
    private boolean screenOn = false;
    private boolean networkReady = false;
    private BroadcastReceiver receiverConn;
    private BroadcastReceiver receiverMain;
    private Handler handler;
    private SyncTask tasksync;
    private TelemetryUploadTask tasktelemetry;
    private RestartTask taskrestart;
    private UltralightNetworkStatus connectivity;
    private UltralightSettings settings;
    /**
     * -1 means no job id is held; updateWakeState only cleans up ids above 0.
     */
    private long pendingTaskId = -1;

    @SuppressLint("Wakelock")
    private boolean updateWakeState() {
        // Does work only when a1 or a5 is enabled, and returns true only when screen on, charging
        // and online all hold and the tasks were posted; the result feeds ok in onStartCommand.
        boolean active = a1Enabled || a5Enabled;
        if (active) {
            if (pendingTaskId > 0) {
                new CleanupThread(core, pendingTaskId).start();
            }
            if (null != handler) {
                if (null != tasksync) {
                    // Removing pending callbacks before reposting keeps at most one queued
                    // instance of each task.
                    handler.removeCallbacks(tasksync);
                }
                if (null != tasktelemetry) {
                    handler.removeCallbacks(tasktelemetry);
                }
            }
            // Network state is re-read here rather than relying on the cached value.
            networkReady = connectivity.isOnline(getBaseContext());
            if (screenOn && charging && networkReady) {
                busy = true;
                boolean wifi = UltralightNetworkStatus.ConnectivityState.WIFI_AVAILABLE
                                                  == connectivity.status;
                // The CPU lock is taken only together with the Wi-Fi lock on Wi-Fi; off Wi-Fi only
                // the Wi-Fi lock is dropped and a CPU lock already held stays held.
                if (!lockCpu.isHeld() && wifi) {
                    lockCpu.acquire();
                    setWifiLock(true);
                } else if (!wifi) {
                    setWifiLock(false);
                }
                if (a1Enabled) {
                    // Sync is posted 5 minutes out and telemetry 4 minutes out; each task then
                    // applies its own due-time check.
                    handler.postDelayed(tasksync, 5 * 60 * 1000);
                }
                if (a5Enabled) {
                    handler.postDelayed(tasktelemetry, 4 * 60 * 1000);
                }
                return true;
            } else if (lockCpu.isHeld()) {
                lockCpu.release();
                busy = false;
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // The core constructor can throw CertificateException; the service then stops itself
            // and rethrows as a fatal initialization error.
            core = new ScannerService(getBaseContext(), this);
        } catch (CertificateException e) {
            stopSelf();
            throw new UltralightFatalInitializationException(
                                        "Certificate configuration error.", e);
        }

        settings = UltralightSettings.getInstance();
        // Listening on a1 and a5 makes onSettingChanged update the flags and locks when these
        // settings change.
        settings.addListener("ULSETT_a1", this);
        settings.addListener("ULSETT_a5", this);
        a1Enabled = settings.getBoolean("ULSETT_a1");
        a5Enabled = settings.getBoolean("ULSETT_a5");
        if (a1Enabled) {
            // On API levels above N_MR1 the core's notifier is paused while a1 is enabled,
            // matching onSettingChanged.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                if (a1Enabled) {
                    core.notifier.pauseNotification();
                } else {
                    core.notifier.resumeNotification();
                }
            }
        }

        UltralightLog.info(TAG, "Starting service.");

        // Validate configuration early
        String doorman = "https://doorman.service.example/doorman/v1/tokens";
        boolean hasurl = !TextUtils.isEmpty(doorman);
        boolean haskey = !TextUtils.isEmpty(DbConstants.KEY_FIRST);
        boolean nope = !TextUtils.isEmpty(DbConstants.KEY_SECOND);
        // Initialization continues only if, with a non-empty URL, both key constants are empty,
        // or, with an empty URL, both are set; any other mix throws.
        if ((hasurl && (haskey || nope)) || (!hasurl && (!haskey || !nope))) {
            throw new UltralightFatalInitializationException(
                                                  "Configuration error.", null);
        }

        // connectivity checks and regular task scheduling
        connectivity = UltralightNetworkStatus.getInstance();
        // Monitoring is started here and stopped in onDestroy.
        connectivity.startMonitoring(this);
        handler = new Handler();
        tasksync = new SyncTask();
        tasktelemetry = new TelemetryUploadTask();

        // add listeners if necessary
        if (a1Enabled || a5Enabled) {
            // Locks and receivers are set up only when a feature is enabled; otherwise lockCpu
            // stays null until acquireLocks runs.
            acquireLocks();
            registerReceivers();
        }
    }

    private synchronized void acquireLocks() {
        // The Wi-Fi manager is taken from the application context.
        WifiManager wifiManager = (WifiManager) getBaseContext().getApplicationContext()
                                                 .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            if (lockWifi == null) {
                lockWifi = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
                                                       "UL_wifilock");
            }
            // The Wi-Fi lock is created once and then acquired only if not already held.
            setWifiLock(true);
        }

        // lockCpu is created whether or not a WifiManager exists.
        if (lockCpu == null) {
            PowerManager pm = (PowerManager) getBaseContext().getSystemService(
                                                Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen may be off.
            lockCpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                      "UL_wakelock");
        }
    }

    /**
     * The isHeld checks keep acquire and release paired so repeated calls do not stack or
     * over-release.
     */
    private synchronized void setWifiLock(boolean isOn) {
        if (isOn) {
            if (lockWifi != null && !lockWifi.isHeld()) {
                lockWifi.acquire();
            }
        } else {
            if (lockWifi != null && lockWifi.isHeld()) {
                lockWifi.release();
            }
        }
    }

    private synchronized void registerReceivers() {
        // Receivers are created and registered only once; the null checks make repeated calls from
        // onBind or setting changes harmless.
        if (receiverMain == null) {
            receiverMain = new SystemEventListener();
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            // From API O the power and package events are added, and the same receiver is
            // registered a second time with a package-scheme filter.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                filter.addAction(Intent.ACTION_POWER_CONNECTED);
                filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
                int targetver = getApplicationInfo().targetSdkVersion;
                if (targetver >= Build.VERSION_CODES.O) {
                    IntentFilter packageevents
                            = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
                    packageevents.addAction(Intent.ACTION_PACKAGE_REMOVED);
                    packageevents.addDataScheme("package");
                    registerReceiver(receiverMain, packageevents);
                }
            }
            registerReceiver(receiverMain, filter);
        }
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for the sticky battery intent returns its last value without
        // subscribing to updates.
        Intent bstatus = getBaseContext().registerReceiver(null, ifilter);
        int status = BatteryManager.BATTERY_STATUS_UNKNOWN;
        if (bstatus != null) {
            status = bstatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        }
        // Charging counts as true for CHARGING or FULL; a missing intent leaves UNKNOWN, so
        // charging becomes false.
        charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                   || status == BatteryManager.BATTERY_STATUS_FULL;
        if (receiverConn == null) {
            receiverConn = new NetworkStateChangeReceiver();
            IntentFilter conditions = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(receiverConn, conditions);
        }
        // Refreshes network state after the receivers are in place.
        networkReady = connectivity.isOnline(getBaseContext());
    }

    @Override
    public void onDestroy() {
        // Monitoring, the core and the receivers are stopped only when not in foreground mode or
        // when the core is enabled; the handler and lock cleanup below runs in every case.
        if (!foreground || core.getEnabled()) {
            super.onDestroy();
            UltralightLog.info(TAG, "Stopping service.");
            connectivity.stopMonitoring();
            new StopThread(core).start();
            unregisterReceivers();
        }
        // A null token removes every pending task and message on the handler.
        handler.removeCallbacksAndMessages(null);
        setWifiLock(false);
        if (lockCpu != null && lockCpu.isHeld()) {
            lockCpu.release();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent maps to -2; an intent without the extra maps to -1, which falls to the
        // default case.
        int onstartSource = -2;
        if (null != intent) {
            onstartSource = intent.getIntExtra("extra_data_starttype", -1);
        }
        boolean ok = false;
        boolean showForeground = false;
        switch (onstartSource) {
            case -10:
                scheduleRestart();
                showForeground = true;
                break;
            case -9:
                ok = updateWakeState();
                showForeground = true;
                break;
            // Cases that only lower activity call updateWakeState but leave ok false.
            case -8:
                charging = false;
                updateWakeState();
                showForeground = true;
                break;
            case -7:
                charging = true;
                ok = updateWakeState();
                showForeground = true;
                break;
            case -6:
                screenOn = false;
                updateWakeState();
                showForeground = true;
                break;
            case -5:
                screenOn = true;
                ok = updateWakeState();
                showForeground = true;
                break;
            case -4:
                // intent is non-null here, since a null intent always yields -2.
                String mountPoint = intent.getStringExtra("extra_data_mountpoint");
                if (null != mountPoint) {
                    core.queueScan(mountPoint, false, true);
                    ok = true;
                }
                showForeground = true;
                break;
            case -3:
                String installpkg = intent.getStringExtra("extra_data_pkgname");
                if (null != installpkg) {
                    core.queueScan(installpkg, true, false);
                    ok = true;
                }
                showForeground = true;
                break;
            case -2:
                // Only a null intent counts as done, while an explicit -2 in the extra does not.
                ok = intent == null;
                showForeground = true;
                break;

            case 1:
                busy = true;
                // restart if the last scheduled restart never ran
                // or the device has only just booted
                long l1 = settings.getLong("ULSETT_z31");
                long l2 = settings.getLong("ULSETT_z30");
                // Example: if "ULSETT_z30" was written after the last "ULSETT_z31", the scheduled
                // restart never ran and one is scheduled again; so is one within the first 60,000
                // ms of uptime.
                if (l1 < l2 || SystemClock.elapsedRealtime() < 60 * 1000) {
                    scheduleRestart();
                }
                // stopRequested is cleared under the core's lock, as in onBind.
                synchronized (core.lock) {
                    core.stopRequested = false;
                }
                ok = true;
                showForeground = true;
                break;

            case 2:
                String packageAdded = intent.getStringExtra("extra_data_pkgname");
                // Added packages are scanned only while a1 is enabled; the update flag defaults to
                // false.
                if (null != packageAdded && settings.getBoolean("ULSETT_a1")) {
                    boolean isUpdate = intent.getBooleanExtra(
                                        "extra_data_is_update", false);
                    core.enqueueFileScan(packageAdded, true, isUpdate);
                    ok = true;
                }
                showForeground = true;
                break;

            case 3:
                String mounted = intent.getStringExtra("extra_data_mountpoint");
                if (null != mounted) {
                    // too soon after boot: retry later
                    if (SystemClock.elapsedRealtime() < 60 * 1000) {
                        scheduleRestart();
                        showForeground = true;
                        break;
                    }
                    // Mount scans are enqueued as job code 2 only when a2 is enabled.
                    if (settings.getBoolean("ULSETT_a2")) {
                        core.primaryWorker.enqueue(2, mounted, false, true, false,
                                               core.jobs);
                        ok = true;
                    }
                }
                showForeground = true;
                break;

            default:
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (showForeground) {
                Scheduler builder = core.notifier;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    UltralightSettings settings = UltralightSettings.getInstance();
                    // A stored id of 0 falls back to the fixed default id.
                    int id = settings.getInt("ULSETT_z38");
                    if (id == 0) {
                        // fall back to the default id
                        id = 342424;
                    }
                    Notification notification;
                    // The notifier's existing notification is reused; otherwise one is built on
                    // the channel from "ULSETT_z39", or the notifier's channel when that string is
                    // empty.
                    if (null != builder.notification) {
                        notification = builder.notification;
                    } else {
                        String channelid = settings.getString("ULSETT_z39");
                        if (TextUtils.isEmpty(channelid)) {
                            channelid = builder.channelId;
                        }
                        String appname = builder.appName;
                        NotificationCompat.Builder notificationbuilder = new NotificationCompat.Builder(
                                                                                                 builder.context, channelid);
                        notification = builder.buildNotification(appname,
                                                                  notificationbuilder);
                    }
                    builder.service.startForegroundMode(id, notification);
                }

                // Foreground mode is left again at once when a1 is off and the core is ready.
                if (!settings.getBoolean("ULSETT_a1") && core.isReady()) {
                    stopForegroundMode();
                }
            }
        }

        // START_STICKY is kept unless nothing was done, the core is ready and the service has been
        // stopped; stopped is never reset once true.
        int action = Service.START_STICKY;
        // nothing left to do: stop, and do not restart once stopped
        if (!ok && core.isReady()) {
            releaseResources();
            if (stopped) {
                action = Service.START_NOT_STICKY;
            }
        }
        return action;
    }

    @Override
    protected final void releaseResources() {
        // Stops only when not in foreground, not bound and not busy; otherwise locks stay as they
        // are.
        if (!foreground && !bound && !busy) {
            try {
                setWifiLock(false);
                if (lockCpu != null && lockCpu.isHeld()) {
                    lockCpu.release();
                }
            } catch (SecurityException e) {
                // A SecurityException from releasing a lock is printed, and the service still
                // stops.
                e.printStackTrace();
            }
            stopSelf();
            stopped = true;
        }
    }

    @Override
    public IBinder onBind(Intent startIntent) {
        if (null != startIntent) {
            // A test extra on the bind intent sets the static initialized flag on ScannerService.
            ScannerService.initialized =
                        startIntent.getBooleanExtra("extra_junit_test", false);
        }
        bound = true;
        // Clearing busy lets a later unbind stop the service.
        busy = false;
        if (a1Enabled || a5Enabled) {
            acquireLocks();
            registerReceivers();
        }
        synchronized (core.lock) {
            core.stopRequested = false;
        }
        // Clients talk to the core directly through its binder.
        return core.asBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Receivers are removed only when the core is enabled, and the service is released only if
        // the CPU lock is not held.
        bound = false;
        if (core.getEnabled()) {
            unregisterReceivers();
        }
        if (null == lockCpu || !lockCpu.isHeld()) {
            releaseResources();
        }
        // Returning false means Android calls onBind rather than onRebind for later clients.
        return false;
    }

    private synchronized void unregisterReceivers() {
        // Each unregister swallows the IllegalArgumentException thrown for a receiver that is not
        // registered, so calling this twice is harmless.
        try {
            unregisterReceiver(receiverConn);
        } catch (IllegalArgumentException e) {
        }
        try {
            unregisterReceiver(receiverMain);
        } catch (IllegalArgumentException e) {
        }
        receiverConn = null;
        receiverMain = null;
    }

    @Override
    public final void onSettingChanged(String key, Object value) {
        // Compares the a1/a5 state before and after the change so locks and receivers change only
        // on a transition.
        boolean before = a1Enabled || a5Enabled;
        if ("ULSETT_a5".equals(key)) {
            a5Enabled = (boolean) value;
        } else if ("ULSETT_a1".equals(key)) {
            a1Enabled = (boolean) value;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                if (a1Enabled) {
                    core.notifier.pauseNotification();
                } else {
                    core.notifier.resumeNotification();
                }
            }
        } else if ("ULSETT_a13".equals(key)) {
            // Turning a13 off clears app data.
            if (!(boolean) value) {
                ScannerService.clearAppData();
            }
        }
        boolean after = a1Enabled || a5Enabled;

        // Off-to-on sets up locks and receivers; any change leaving both off drops the locks and
        // only receiverMain, leaving receiverConn registered.
        if (!before && after) {
            acquireLocks();
            registerReceivers();
        } else if (!after) {
            if (lockCpu != null && lockCpu.isHeld()) {
                lockCpu.release();
            }
            setWifiLock(false);
            try {
                unregisterReceiver(receiverMain);
            } catch (IllegalArgumentException e) {
            }
            receiverMain = null;
        }
    }

    private void scheduleRestart() {
        // At most one restart per service instance: taskrestart is set here and never cleared.
        if (settings.getBoolean("ULSETT_a11") && taskrestart == null) {
            busy = true;
            // wait until the device has been up for at least a minute
            int delay = (int) Math.max(0L, (60 * 1000L - SystemClock.elapsedRealtime()));
            taskrestart = new RestartTask(delay);
            handler.postDelayed(taskrestart, delay);
            // Records when the restart was scheduled, for comparison with "ULSETT_z31" in
            // onStartCommand.
            settings.setLong("ULSETT_z30", new Date().getTime());
        }
    }

}

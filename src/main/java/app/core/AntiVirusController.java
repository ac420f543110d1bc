/*
 * Binds to a scan service over IPC, checks it, and then relays settings, scan requests and
 * infected-file reports to it. A Handler on the main looper runs the follow-up work. state goes
 * from 0 (unbound) to 1 in bindScanService, then to 2 in onServiceConnected once the resource pair
 * check passes; a failed check or a RemoteException posts DISABLE_AUTOMATIC_SCANNER, which unbinds
 * and then posts DETACH. Settings changes arrive through onValue, which updates the ScanType flags
 * and posts a message; pushSettings copies each flag to the service. The public methods,
 * handleMessage and both connection callbacks lock the controller, and most public methods return
 * a default while service is null.
 */
package app.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.telteno.antivirus.InfectedFile;
import com.telteno.ms.cyberior.R;
import com.telteno.core.WifiConnectivityChangeReceiver;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettings.Key;
import com.telteno.ms.ui.ScanEventHandler;
import com.telteno.ufo.UltralightService;

import java.util.ArrayList;
import java.util.List;

public final class AntiVirusController implements Handler.Callback, ValueCallback {
    /**
     * Message codes for handleMessage. BIND is not handled there: it is passed as the bindService
     * flags, where the value 1 is Context.BIND_AUTO_CREATE.
     */
    private static final int ATTACH = 6;
    private static final int BIND = 1;
    private static final int DETACH = 7;
    private static final int DISABLE_AUTOMATIC_SCANNER = 5;
    private static final int PROCESS_INFECTED = 8;
    private static final int PUSH_SETTINGS = 2;
    private static final int PUSH_USER_DEFINED_SCHEDULE = 3;
    private static final int PUSH_USER_DEFINED_SCHEDULE_PACKAGE_IDS = 9;

    /**
     * Bound to the main looper, so every posted message runs on the main thread, one at a time.
     */
    final Handler handler;

    private final ApplicationSettings settings;
    private final ControllerListener listener;
    Context context = null;
    /**
     * Null whenever not bound: set in onServiceConnected and cleared on disconnect or in
     * unbindScanService.
     */
    volatile SettingsService service = null;
    final ScanEventHandler scanEventHandler;
    private final ServiceConnection serviceConnection;
    /**
     * 0 unbound, 1 binding, 2 bound.
     */
    volatile int state = 0;
    /**
     * Holds the service's module name after a successful connection; stays empty until then.
     */
    String token = "";
    /**
     * Forwards service log lines to DiagnosticLog by Android priority; VERBOSE, DEBUG and any
     * other priority are dropped.
     */
    final ILogger logCallback = new ILogger.Stub() {
        @Override
        public final void log(int priority, String tag, String message) {
            switch (priority) {
            case android.util.Log.INFO:
                DiagnosticLog.info(tag, message);
                break;
            case android.util.Log.WARN:
                DiagnosticLog.warn(tag, message);
                break;
            case android.util.Log.ERROR:
                DiagnosticLog.error(tag, message);
                break;
            default:
                break;
            }
        }
    };

    public AntiVirusController(ControllerListener controllerListener, Context context) {
        final AntiVirusController self = this;
        serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
                // z marks a failed check; any failure leads to the disable path instead of binding
                // as state 2.
                boolean z = false;
                synchronized (self) {
                    // Runs under the controller lock, so public methods cannot see a service that
                    // is only half set up.
                    self.service = SettingsService.Stub.asInterface(serviceBinder);
                    try {
                        self.service.setLogger(self.logCallback);

                        // Check the string pair from resources against the service
                        String[] cmod = self.context.getResources().getStringArray(R.array.cmod);
                        self.service.isFileScanned("https://doorman.service.example/doorman/v1/tokens");
                        // A null array or one without exactly two entries fails without calling
                        // matchesPattern, which keeps the cmod[0] and cmod[1] reads in range.
                        if (cmod == null || cmod.length != 2) {
                            z = true;
                        }
                        if (!z) {
                            z = !self.service.matchesPattern(cmod[0], cmod[1]);
                        }
                        // Unbinding is posted instead of done inline, so it runs after this
                        // callback has returned and released the lock.
                        if (z) {
                            self.handler.sendEmptyMessage(DISABLE_AUTOMATIC_SCANNER);
                        } else {
                            self.token = self.service.getModuleInfo().moduleName;

                            // Marked bound before the callback registration and settings push,
                            // which may still throw and send the disable message.
                            self.state = 2; // bound
                            // Register listener callback to bound service
                            self.service.registerCallback(self.scanEventHandler);
                            self.service.handleIntent(RemoteCommandHandler.createIntent(self.context, -24));

                            // Settings are pushed while the lock is still held, so the service has
                            // the current flags before the ATTACH listener sees the controller.
                            self.pushSettings();
                            self.handler.sendEmptyMessage(ATTACH);
                        }
                    } catch (RemoteException e) {
                        // A remote failure anywhere in setup takes the same path as a failed
                        // check; state stays 1 until unbindScanService resets it.
                        self.handler.sendEmptyMessage(DISABLE_AUTOMATIC_SCANNER);
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName arg0) {
                // Returning to 0 lets the next bindScanService bind again; no listener is told of
                // the disconnect here.
                synchronized (self) {
                    self.service = null;
                    self.state = 0; // unbound
                }
            }
        };

        listener = controllerListener;
        this.context = context;
        handler = new Handler(Looper.getMainLooper(), this);
        settings = ApplicationSettings.loadCache();
        // Settings changes are to be notified, so add self to listeners
        ApplicationSettings.loadCache().addListener(this);
        scanEventHandler = new ScanEventHandler();

        // Set up scan types with setting values and feature status
        boolean antiVirusEnabled = ProtectionFeature.ANTI_VIRUS.isEnabled(context);
        // Every scan type needs the ANTI_VIRUS feature; boot and scheduled scans also need their
        // own setting.
        ScanType.BOOT_SCAN.setEnabled(antiVirusEnabled && settings.getBoolean(Key.IS_BOOT_SCAN_ENABLED));
        ScanType.SD_CARD_SCAN.setEnabled(antiVirusEnabled);
        ScanType.ON_INSTALL_SCAN.setEnabled(antiVirusEnabled);
        ScanType.DOWNLOAD_SCAN.setEnabled(antiVirusEnabled);
        ScanType.SCHEDULED_SCAN.setEnabled(antiVirusEnabled && settings.getBoolean(Key.SCHEDULED_SCAN));
        boolean isMobileDataNotAllowed;
        // An AV_DATA_USAGE of 1 forbids mobile data; any other value allows it while antivirus is
        // enabled.
        if (settings.getInt(Key.AV_DATA_USAGE) == 1) {
            isMobileDataNotAllowed = true;
        } else {
            isMobileDataNotAllowed = false;
        }
        ScanType.ALLOW_MOBILE_DATA.setEnabled(antiVirusEnabled && !isMobileDataNotAllowed);

        // A scheduled scan left pending is set to start 10 seconds from now.
        if (ScanType.SCHEDULED_SCAN.enabled
                && ApplicationSettings.loadCache().getBoolean(Key.SCHEDULED_SCAN_PENDING)) {
            ScanScheduler.scheduleScanSoon();
        }
    }

    /**
     * At state 0 it starts and binds the service; at 1 it does nothing because a bind is in
     * progress; at 2 it posts ATTACH again, so a new caller still hears that the controller is
     * attached.
     */
    public final synchronized void bindScanService() {
        if (state == 0) { // unbound
            Intent intent = new Intent(context, UltralightService.class);
            intent.putExtra("extra_data_starttype", 1);
            context.startService(intent);
            // The extra is set only for the startService call and removed before bindService uses
            // the same Intent object.
            intent.removeExtra("extra_data_starttype");
            context.bindService(intent, serviceConnection, BIND);
            state = 1; // binding
        } else if (state == 2) { // bound
            handler.sendEmptyMessage(ATTACH);
        }
    }

    /**
     * Works only when not already unbound: it hands scanEventHandler to setCallback, ignoring
     * remote errors, then unbinds and clears state and service.
     */
    private synchronized void unbindScanService() {
        if (state != 0) {
            try {
                service.setCallback(scanEventHandler);
            } catch (RemoteException e) {}
            context.unbindService(serviceConnection);
            state = 0; // unbound
            service = null;
        }
    }

    /**
     * Does nothing while unbound; remote errors are ignored.
     */
    public final synchronized void stopScan() {
        if (service != null) {
            try {
                service.resetScan();
            } catch (RemoteException e) {}
        }
    }

    /**
     * Hands the start intent to the service and queries its result.
     *
     * @return true when the service returns 0 or is not bound
     */
    public final synchronized boolean isClean() {
        // Also stays true when the remote call throws.
        boolean result = true;

        if (service != null) {
            try {
                service.handleIntent(RemoteCommandHandler.createIntent(context, -24));
                result = service.getTimeout(false) == 0;
            } catch (RemoteException e) {}
        }

        return result;
    }

    /**
     * Returns true when unbound, when the remote call fails, or when getScanTimeWithFlag returns 0
     * for the path; any other value gives false.
     */
    public final synchronized boolean isFileClean(String path) {
        boolean result = true;

        if (service != null) {
            try {
                result = service.getScanTimeWithFlag(path, false) == 0;
            } catch (RemoteException e) {}
        }

        return result;
    }

    /**
     * Counts package entries and splits the list: with parental control on, packages go by name to
     * InfectionMonitor, otherwise their file paths join the plain files for the service. For
     * example, two packages and one plain file with parental control off post three paths and
     * return 2. Both hand-offs are posted, so the remote calls run later on the main thread.
     */
    public final synchronized int reportInfectedFiles(List<InfectedFile> infectedFiles) {
        int infectedPackages = 0;

        if (service != null && infectedFiles != null && infectedFiles.size() != 0) {
            boolean parentControlEnabled = ProtectionFeature.PARENTAL_CONTROL.isEnabled(context);
            List<String> infectedFilePaths = new ArrayList<String>();
            List<String> infectedFilePackages = new ArrayList<String>();
            for (InfectedFile file : infectedFiles) {
                if (file.isPackage) {
                    infectedPackages++;
                    if (parentControlEnabled) {
                        infectedFilePackages.add(file.packageName);
                    } else {
                        infectedFilePaths.add(file.filePath);
                    }
                } else {
                    infectedFilePaths.add(file.filePath);
                }
            }

            // Hand infected file paths to the scan service
            if (infectedFilePaths.size() > 0) {
                handler.sendMessage(handler.obtainMessage(PROCESS_INFECTED, infectedFilePaths));
            }

            // Hand infected packages to the InfectionMonitor
            if (infectedFilePackages.size() > 0) {
                handler.sendMessage(handler.obtainMessage(PUSH_USER_DEFINED_SCHEDULE_PACKAGE_IDS, infectedFilePackages));
            }
        }

        return infectedPackages;
    }

    /**
     * With watch set, it returns whatever registerObserver reports; without it, it unregisters and
     * returns true even if that call fails. It returns false while unbound.
     */
    public final synchronized boolean scanItem(IScanObserver observer, boolean watch) {
        boolean result = false;

        if (service != null) {
            if (watch) {
                try {
                    result = service.registerObserver(observer);
                } catch (RemoteException e) {
                    // Cannot access AntiVirus engine: will return false
                }
            } else {
                result = true;
                try {
                    service.unregisterObserver(observer);
                } catch (RemoteException e) {
                    // Cannot access AntiVirus engine: silently return
                }
            }
        }

        return result;
    }

    /**
     * When allowAvOnInstall is set, both scan-trigger keys are written in one batch while the
     * controller is off the listener list, then it re-registers. The flags are then rebuilt as in
     * the constructor and pushed at once instead of through the handler.
     */
    public final synchronized void applySettings(boolean enableAutomaticScanner, boolean allowAvOnInstall) {
        if (allowAvOnInstall) {
            ApplicationSettings.loadCache().removeListener(this);
            settings.beginBatchEdit();
            settings.putBoolean(Key.VIRUS_SCAN_UPON_INSTALLATION, enableAutomaticScanner);
            settings.putBoolean(Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED, enableAutomaticScanner);
            settings.flushPending();
            ApplicationSettings.loadCache().addListener(this);
        }
        boolean antiVirusEnabled = ProtectionFeature.ANTI_VIRUS.isEnabled(context);
        ScanType.BOOT_SCAN.setEnabled(antiVirusEnabled && settings.getBoolean(Key.IS_BOOT_SCAN_ENABLED));
        ScanType.SD_CARD_SCAN.setEnabled(antiVirusEnabled);
        ScanType.ON_INSTALL_SCAN.setEnabled(antiVirusEnabled);
        ScanType.DOWNLOAD_SCAN.setEnabled(antiVirusEnabled);
        ScanType.SCHEDULED_SCAN.setEnabled(antiVirusEnabled && settings.getBoolean(Key.SCHEDULED_SCAN));
        boolean mobileDataOnlyOnRoaming;
        if (settings.getInt(Key.AV_DATA_USAGE) == 1) {
            mobileDataOnlyOnRoaming = true;
        } else {
            mobileDataOnlyOnRoaming = false;
        }
        ScanType.ALLOW_MOBILE_DATA.setEnabled(antiVirusEnabled && !mobileDataOnlyOnRoaming);
        pushSettings();
    }

    /**
     * Only a true argument does anything: it clears the pending flag, disables the Wi-Fi receiver
     * and, if the scheduled scan setting is on, sets a scan for 10 seconds from now.
     */
    public final synchronized void enableScheduledScan(boolean scheduledScanEnabled) {
        if (scheduledScanEnabled) {
            ApplicationSettings.loadCache().putBoolean(Key.SCHEDULED_SCAN_PENDING, false);
            ComponentName receiver = new ComponentName(context, WifiConnectivityChangeReceiver.class);
            PackageManager packageManager = context.getPackageManager();
            // Checking first avoids writing a component state that is already in place.
            if (packageManager.getComponentEnabledSetting(receiver) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                packageManager.setComponentEnabledSetting(receiver,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            }
            if (ApplicationSettings.loadCache().getBoolean(Key.SCHEDULED_SCAN)) {
                ScanScheduler.scheduleScanSoon();
            }
        }
    }

    public final synchronized String getToken() {
        return token;
    }

    public final synchronized SettingsService getService() {
        return service;
    }

    /**
     * data must be a Key or the cast throws. Nothing happens unless the current subscription level
     * enables ANTI_VIRUS. Unlike the constructor, the flags here follow the separate settings: SD
     * card from the storage-mounted key, and both on-install and download from the installation
     * key.
     */
    @Override
    public final void onValue(Object data) {
        Key setting = (Key) data;

        if (ProtectionFeature.SubscriptionLevel.getCurrent().isEnabledFor(context, ProtectionFeature.ANTI_VIRUS)) {
            if (setting == Key.VIRUS_SCAN_UPON_INSTALLATION
                    || setting == Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED
                    || setting == Key.IS_BOOT_SCAN_ENABLED
                    || setting == Key.AV_DATA_USAGE) {
                ScanType.BOOT_SCAN.setEnabled(settings.getBoolean(Key.IS_BOOT_SCAN_ENABLED));
                ScanType.SD_CARD_SCAN.setEnabled(settings.getBoolean(Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED));
                ScanType.ON_INSTALL_SCAN.setEnabled(settings.getBoolean(Key.VIRUS_SCAN_UPON_INSTALLATION));
                ScanType.DOWNLOAD_SCAN.setEnabled(settings.getBoolean(Key.VIRUS_SCAN_UPON_INSTALLATION));
                boolean mobileDataOnlyOnRoaming;
                if (settings.getInt(Key.AV_DATA_USAGE) == 1) {
                    mobileDataOnlyOnRoaming = true;
                } else {
                    mobileDataOnlyOnRoaming = false;
                }
                ScanType.ALLOW_MOBILE_DATA.setEnabled(!mobileDataOnlyOnRoaming);
                handler.sendEmptyMessage(PUSH_SETTINGS);
            } else if (setting == Key.SCAN_FREQUENCY
                    || setting == Key.SCAN_DAY
                    || setting == Key.SCAN_TIME
                    || setting == Key.SCHEDULED_SCAN) {
                handler.sendEmptyMessage(PUSH_USER_DEFINED_SCHEDULE);
            }
        }
    }

    @Override
    public final synchronized boolean handleMessage(Message msg) {
        // Runs on the main looper and locks the controller, the same lock the public methods use.
        switch (msg.what) {
        case PUSH_SETTINGS:
            pushSettings();
            return true;
        case PUSH_USER_DEFINED_SCHEDULE:
            // Refreshes the scheduled flag, applies the schedule, then clears the pending flag and
            // disables the Wi-Fi receiver.
            ScanType.SCHEDULED_SCAN.setEnabled(settings.getBoolean(Key.SCHEDULED_SCAN));
            ScanType.SCHEDULED_SCAN.applySchedule();
            ApplicationSettings.loadCache().putBoolean(Key.SCHEDULED_SCAN_PENDING, false);
            ComponentName receiver = new ComponentName(context, WifiConnectivityChangeReceiver.class);
            PackageManager packageManager = context.getPackageManager();
            if (packageManager.getComponentEnabledSetting(receiver) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                packageManager.setComponentEnabledSetting(receiver,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            }
            return true;
        case DISABLE_AUTOMATIC_SCANNER:
            unbindScanService();
            // DETACH is posted as a separate message, so listeners hear of it only after the
            // unbind has finished.
            handler.sendEmptyMessage(DETACH);
            return true;
        case ATTACH:
            if (listener != null) {
                listener.onAntiVirusAttached(AntiVirusController.this);
            }
            return true;
        case DETACH:
            if (listener != null) {
                listener.onAntiVirusDetached();
            }
            return true;
        // msg.obj is the ArrayList of paths built in reportInfectedFiles.
        case PROCESS_INFECTED:
            try {
                // If the service was dropped after the message was posted, the paths are skipped.
                if (service != null) {
                    service.scanPaths((ArrayList<String>) msg.obj);
                }
            } catch (RemoteException e) {
                // Unable to process paths of infected files
            }
            return true;
        case PUSH_USER_DEFINED_SCHEDULE_PACKAGE_IDS:
            // Replaces the monitor's pending list under InfectionMonitor.lock, then removes any
            // queued message of that code before sending one, so several reports made close
            // together lead to a single run. Nothing happens if no monitor exists.
            InfectionMonitor monitor = ProtectionManager.getInstance().infectionMonitor;
            if (monitor != null) {
                ArrayList<String> packages = (ArrayList<String>) msg.obj;
                synchronized (InfectionMonitor.lock) {
                    if (monitor.pendingPackages == null) {
                        monitor.pendingPackages = new ArrayList<>();
                    }
                    monitor.pendingPackages.clear();
                    monitor.pendingPackages.addAll(packages);
                }
                monitor.handler.removeMessages(9);
                monitor.handler.sendEmptyMessage(9);
            }
            return true;
        // Unknown codes, including BIND, are left unhandled.
        default:
            return false;
        }
    }

    /**
     * Not synchronized itself; it is called from the constructor's connection callback and from
     * synchronized methods. Nothing happens while unbound, and the first RemoteException skips the
     * remaining scan types.
     */
    final void pushSettings() {
        if (service != null) {
            try {
                ScanType.BOOT_SCAN.applySetting(service);
                ScanType.SD_CARD_SCAN.applySetting(service);
                ScanType.ON_INSTALL_SCAN.applySetting(service);
                ScanType.DOWNLOAD_SCAN.applySetting(service);
                ScanType.ALLOW_MOBILE_DATA.applySetting(service);
                ScanType.SCHEDULED_SCAN.applySchedule();
            } catch (RemoteException e) {
                // Cannot access support method: skip setting service
            }
        }
    }

    /**
     * Called on the main thread through the handler.
     */
    public static interface ControllerListener {
        public void onAntiVirusAttached(AntiVirusController controller);

        public void onAntiVirusDetached();
    }
}

/*
 * Sets up diagnostics and crash logging as soon as the base context attaches. It wipes stored data
 * when the encrypted version marker does not decrypt to "1" or the app was downgraded. It then
 * runs an ordered initialization: device and background-restriction checks, upgrade handlers and
 * detection of conflicting packages. Initialization runs on a worker thread when the database has
 * never been updated and inline in onCreate otherwise. The result is an int init state pushed to
 * registered observers, and late observers get the current state at once. Non-main processes only
 * start ProcessBootstrap.
 */
package com.telteno.ms.engine;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.webkit.WebView;

import com.telteno.activitymonitor.ActivityControlService;
import com.telteno.common.PackageUtility;
import com.telteno.ms.accessibility.FsAccessibilityService;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackingHelper;

import java.io.File;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import app.core.AppEnvironment;
import app.core.CacheMigrator;
import app.core.DeviceCipher;
import app.core.DeviceInfo;
import app.core.DiagnosticLog;
import app.core.LicenseManager;
import app.core.NotificationHelper;
import app.core.ProcessBootstrap;
import app.core.ProtectionFeature;
import app.core.SecureStore;
import app.core.SystemInfoHelper;
import app.core.TimeSpan;
import app.core.TimeTracker;

public class MobileSecurityApplication extends Application implements Runnable {

    /**
     * 0 means not yet initialized, 1 means OK and negatives are failures. Values at or below -100
     * are re-evaluated in addInitObserver.
     */
    private static final int STATE_UNDEFINED = 0;
    private static final int STATE_OK = 1;
    private static final int STATE_ERROR_FACTORY_RESET = -2;
    private static final int STATE_WRONG_MANUFACTURER = -3;
    private static final int USER_PROFILE_ACCESS_RESTRICTED = -4;
    private static final int STATE_OTHER_TELTENO_APP_INSTALLED = -101;


    private static volatile Application instance;

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Set first thing in attachBaseContext; read later by initialize and by
     * DefaultExceptionHandler when building crash reports.
     */
    private static Context appContext;
    /**
     * Null until findOtherAppPackage finds a match; then a two-element CharSequence array of
     * package name and label.
     */
    private Object conflictingApp = null;
    /**
     * Volatile because initialize may run on a worker thread while observers read the state.
     */
    private volatile int initState = STATE_UNDEFINED;

    /**
     * Static so that exitApp can unregister the receiver created in initialize.
     */
    private static BroadcastReceiver localeReceiver;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
        appContext = this;

        final boolean isMainProcess = isMainProcess(base);

        String appVersion = "Not available";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Do nothing
        }
        String outputFile;
        // The dump path uses the external files dir when storage is mounted and that dir exists,
        // otherwise internal storage. %d is later filled with a file index.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File dumpDirectory = getExternalFilesDir(null);
            if (dumpDirectory != null) {
                outputFile = dumpDirectory.getAbsolutePath() + File.separator + "fsdump.%d.dat";
            } else {
                outputFile = getFilesDir().getAbsolutePath() + File.separator + "fsdump.%d.dat";
            }
        } else {
            outputFile = getFilesDir().getAbsolutePath() + File.separator + "fsdump.%d.dat";
        }
        DiagnosticLog.dumpFilePattern = outputFile;
        DiagnosticLog.loggingEnabled = true;
        DiagnosticLog.releaseBuild = "release".equals("release");
        DiagnosticLog.appVersion = appVersion;
        DiagnosticLog.buildFlavor = "cyberior";

        // Dump file 1 is checked against 5242880 bytes (5 MiB); at or above that size
        // deleteOldDump runs before the dump is opened.
        File fsdump1 = new File(String.format(Locale.US, DiagnosticLog.dumpFilePattern, 1));
        if (fsdump1.length() >= 5242880L) {
            DiagnosticLog.deleteOldDump();
            DiagnosticLog.openDumpFile();
        }
        DiagnosticLog.openDumpFile();

        if (isMainProcess) {
            // Native libraries are loaded only in the main process and only when the device lacks
            // the TV feature.
            if (!getPackageManager().hasSystemFeature("com.google.android.tv")) {
                System.loadLibrary("b");
                System.loadLibrary("e");
            }

            DiagnosticLog.configureReporting("W;V;I;D;E", "diagnostics@vendor.example");

            // SecurityCodeCache tracks activity starts and pauses; initialize reads these counts
            // in its delayed exit check.
            registerActivityLifecycleCallbacks(SecurityCodeCache.getInstance());

            String crashLogLocation;
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                File aDirectory = appContext.getExternalFilesDir(null);
                if (aDirectory != null) {
                    crashLogLocation = aDirectory.getAbsolutePath();
                } else {
                    crashLogLocation = appContext.getFilesDir().getAbsolutePath();
                }

            } else {
                crashLogLocation = appContext.getFilesDir().getAbsolutePath();
            }

            // The previous default handler is captured before replacement so the crash handler can
            // delegate to it.
            Thread.UncaughtExceptionHandler systemUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(crashLogLocation, systemUncaughtExceptionHandler));

            // On Android P and later, each process using WebView needs its own data directory,
            // hence different suffixes for the main and other processes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WebView.setDataDirectorySuffix("main_app_webdata");
            }

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WebView.setDataDirectorySuffix("browser_webdata");
        }

        if (isMainProcess(base)) {
            Context context = this;

            // The constructor writes the marker if it is missing, so the check below fails only
            // when the stored marker does not decrypt to "1" or the app was downgraded.
            ApplicationDataState applicationDataState = new ApplicationDataState(context, DeviceCipher.getInstance(context));

            ApplicationSettings cache = ApplicationSettings.loadCache();
            int versionCodeFromSettings = cache.getInt(ApplicationSettings.Key.APP_VERSION);
            // Downgrade example: settings record version code 120 while the installed code is 110,
            // so 120 > 110 triggers the reset.
            boolean isDowngrade = versionCodeFromSettings > PackageUtility.getAppVersionCode(context);

            // These literals must match PREF_VERSION_NAME and PREF_VERSION_KEY in
            // ApplicationDataState.
            String storedVersionId = applicationDataState.context.getSharedPreferences("04112016_001", 0)
                    .getString("VersionId", null);
            boolean hasApplicationDataState = "1".equals(storedVersionId != null
                    ? applicationDataState.versionEncoder.decryptText(storedVersionId) : null);

            if (!hasApplicationDataState || isDowngrade) {
                // Reset stored data when the version marker is missing or the stored app version is newer
                String[] databases = databaseList();
                // Every database, the secure store and the settings cache are cleared, then the
                // marker is rewritten so the next start passes this check.
                for (String name : databases) {
                    deleteDatabase(name);
                }
                SecureStore.clearAll(base);
                ApplicationSettings.loadCache().clear();
                applicationDataState.saveVersionId();
            }
        }
    }

    /**
     * Finds this pid among the running processes; the process is main when its name equals the
     * package name. If the pid is not listed, the process is treated as main.
     */
    private static boolean isMainProcess(Context mainProcessContext) {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) mainProcessContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                return mainProcessContext.getPackageName().equals(processInfo.processName);
            }
        }

        return true;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // ":web".equals("") is false, so non-main processes start ProcessBootstrap and return, and
        // the main process continues.
        boolean isBrowserProcess = ":web".equals("");
        if (isBrowserProcess || !isMainProcess(MobileSecurityApplication.this)) {
            ProcessBootstrap.start(this);
            if (!isBrowserProcess) {
                return;
            }
        }
        // A missing date or the epoch means the database was never updated: initialize then runs
        // on a new thread via run(); otherwise it runs on the calling thread.
        Date databaseUpdateTime = ApplicationSettings.loadCache().getDate(ApplicationSettings.Key.LAST_UPDATE_DATE);
        boolean databaseNeverUpdated = databaseUpdateTime == null || ApplicationSettings.epoch.equals(databaseUpdateTime);
        if (databaseNeverUpdated) {
            Thread initThread = new Thread(this);
            initThread.start();
        } else {
            initialize();
        }
    }

    /**
     * Disables the accessibility service unless the profile is a child profile; disableSelf
     * requires Android N. It then stops the activity control service, unregisters the locale
     * receiver and ends the process.
     */
    public final void exitApp() {
        if (!ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD)
                && isServiceRunning(FsAccessibilityService.class)) {
            final FsAccessibilityService fsAccessibilityService = FsAccessibilityService.getInstance();
            if (fsAccessibilityService != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fsAccessibilityService.disableSelf();
            }
        }
        if (isServiceRunning(ActivityControlService.class)) {
            stopService(new Intent(this, ActivityControlService.class));
        }
        if (localeReceiver != null) {
            // Unregister failures are swallowed so that System.exit is still reached.
            try {
                unregisterReceiver(localeReceiver);
                localeReceiver = null;
            } catch (Exception e) {
                // Ignored
            }
        }
        System.exit(0);
    }

    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if(manager != null){
            // A service counts as running when any running service's class name equals the given
            // class's name.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void run() {
        initialize();
    }

    /**
     * Steps run in order, and an early return after any failing check leaves the upgrade handlers
     * and the locale receiver unset.
     */
    private void initialize() {
        TrackingHelper.getInstance().track(25);

        final Context context = appContext;

        final UpgradeInformation upgradeInformation = new UpgradeInformation(context);

        // Empty model and manufacturer patterns allow every device
        boolean productOk = ("".length() > 0 ? Build.MODEL.replace(' ', '_').matches("".replace(' ', '_')) : true)
                && ("".length() > 0 ? Build.MANUFACTURER.matches("") : true);
        // With both patterns empty, both conditions are true and every device passes.
        if (!productOk) {
            setInitState(STATE_WRONG_MANUFACTURER);
            return;
        }

        // Only devices below API 23 are checked against the MAC range; a failure sets
        // STATE_ERROR_FACTORY_RESET.
        if (Build.VERSION.SDK_INT < 23 && !DeviceInfo.isMacInAllowedRange(this, "")) {
            setInitState(STATE_ERROR_FACTORY_RESET);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SystemInfoHelper.trackAppStandby(this, "init");

            Boolean isBackgroundRestricted = false;
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                isBackgroundRestricted = CacheMigrator.isBackgroundRestricted(am);
            }

            if (isBackgroundRestricted) {
                DiagnosticLog.log("E", "MobileSecurityApplic", "Background Restriction is active");

                // The state is published to observers before the notification and the delayed exit
                // check.
                setInitState(USER_PROFILE_ACCESS_RESTRICTED);

                Date lastShown = ApplicationSettings.loadCache().getDate(ApplicationSettings.Key.BACKGROUND_RESTRICTION_NOTIFICATION_SHOWN);

                TimeTracker timeTracker = TimeTracker.getInstance();
                Date currentTime;
                if (timeTracker.overrideMillis != -1000L) {
                    currentTime = new Date(timeTracker.overrideMillis);
                } else {
                    currentTime = new Date();
                }
                // Whole days since the last notification, by integer division of the milliseconds:
                // 36 hours gives 1 and 20 hours gives 0.
                long days = new TimeSpan(currentTime.getTime() - lastShown.getTime()).milliseconds / 86400000L;

                // Requires antivirus to be enabled and the notification to be unrecorded (null or
                // epoch) or at least one full day old.
                final boolean isNotificationShownNow = ProtectionFeature.ANTI_VIRUS.isEnabled(this) &&
                        (lastShown == null || ApplicationSettings.epoch.equals(lastShown) || days >= 1);

                if (isNotificationShownNow) {
                    new NotificationHelper(this).showNotification(-52);
                    ApplicationSettings.loadCache().putDate(ApplicationSettings.Key.BACKGROUND_RESTRICTION_NOTIFICATION_SHOWN, currentTime);
                }

                // Initialization stops here; after 2000 ms this check on the main looper decides
                // whether exitApp ends the process.
                new Handler(getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SecurityCodeCache cache = SecurityCodeCache.getInstance();
                        // Stay alive only while an activity is shown and no security code is cached
                        if (!(cache.startedActivityCount > 0 && cache.pausedActivities.isEmpty())) {
                            exitApp();
                        }
                    }
                }, 2 * 1000);
                return;
            } else {
                // Without a restriction, any earlier restriction notification (-52) is cancelled.
                new NotificationHelper(this).notificationManager.cancel(-52);
            }
        }
        // Upgrade handlers run in a fixed order: three before beginInit (FEATURE_INIT last among
        // them) and the rest after it.
        UpgradeInformationHandler.APPLICATION_CONTROL.apply(context, upgradeInformation);
        UpgradeInformationHandler.SAFE_BROWSER.apply(context, upgradeInformation);

        UpgradeInformationHandler.FEATURE_INIT.apply(context, upgradeInformation);

        // beginInit sets initState without notifying; setInitState(initState) then publishes the
        // result, OK or -101, to observers.
        beginInit();
        setInitState(initState);

        UpgradeInformationHandler.BROWSER_HISTORY.apply(context, upgradeInformation);
        UpgradeInformationHandler.SETTINGS.apply(context, upgradeInformation);
        UpgradeInformationHandler.SAFE2_TO_SAFE3.apply(context, upgradeInformation);
        UpgradeInformationHandler.ACCESSIBILITY_FOR_PC.apply(context, upgradeInformation);

        UpgradeInformationHandler.CHECK_DIGIPARENTING_LOGIN.apply(context, upgradeInformation);

        UpgradeInformationHandler.PARENTAL_CONTROL_SETTINGS.apply(context, upgradeInformation);

        AppEnvironment.getInstance().initialized = true;
        // The literal is empty, so notification -50 is not shown.
        if (!"".isEmpty()) {
            new NotificationHelper(appContext).showNotification(-50);
        }

        // Recreates the notification channels on each locale change so their names follow the new
        // language.
        localeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
                    NotificationHelper.createNotificationChannels(context, true);
                }
            }
        };
        registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    }

    /**
     * Guarded by the synchronized methods; setInitState iterates over a copy.
     */
    private LinkedList<IApplicationInitObserver> observers = new LinkedList<IApplicationInitObserver>();

    /**
     * When a state is already set, the new observer is notified at once. A state at or below -100
     * is re-checked first: for example, if the conflicting app was uninstalled, the observer
     * receives STATE_OK instead of -101.
     */
    public final synchronized void addInitObserver(IApplicationInitObserver observer) {
        observers.add(observer);
        if (initState != STATE_UNDEFINED) {
            if (initState <= -100) {
                // Check again whether another conflicting application is still installed
                initState = STATE_OK;
                if (findOtherAppPackage()) {
                    initState = STATE_OTHER_TELTENO_APP_INSTALLED;
                }
            }
            observer.onInitStateChanged(initState, conflictingApp);
        }
    }

    public final synchronized void removeInitObserver(IApplicationInitObserver observer) {
        observers.remove(observer);
    }

    /**
     * Iterating a copy lets observers add or remove themselves during the callback without a
     * concurrent modification error on the list.
     */
    private synchronized void setInitState(int state) {
        initState = state;
        LinkedList<IApplicationInitObserver> observersCopy = new LinkedList<IApplicationInitObserver>(observers);
        for (IApplicationInitObserver observer : observersCopy) {
            observer.onInitStateChanged(initState, conflictingApp);
        }
    }

    /**
     * True for any set state, including the error codes; it does not mean success.
     */
    public final synchronized boolean isInitialized() {
        return initState != STATE_UNDEFINED;
    }

    public interface IApplicationInitObserver {
        public void onInitStateChanged(int state, Object conflictingApp);
    }

    /**
     * Only checked while the license service state is undefined; on a match, conflictingApp holds
     * the package name and label passed to observers.
     */
    public final boolean findOtherAppPackage() {
        LicenseManager licenseManager = LicenseManager.getInstance();
        if (licenseManager.updateInfo.getServiceState() != ServiceState.Undefined) {
            return false;
        }

        PackageManager pm = getPackageManager();
        // Matches com.telteno.browser, any com.telteno.ms.* package and
        // com.telteno.tablet.security, and skips this app's own package; the first match wins.
        List<ApplicationInfo> packages = pm.getInstalledApplications(8192);
        String myPackageName = getPackageName();
        for (ApplicationInfo p : packages) {
            if (p.packageName.equals("com.telteno.browser")
                    || p.packageName.startsWith("com.telteno.ms.")
                    || p.packageName.equals("com.telteno.tablet.security")) {
                if (!p.packageName.equals(myPackageName)) {
                    conflictingApp = new CharSequence[]{p.packageName, p.loadLabel(pm)};
                    return true;
                }
            }
        }
        return false;
    }

    public final void beginInit() {
        // Sets the state directly with no observer notification; callers publish it through
        // setInitState.
        initState = STATE_OK;
        if (findOtherAppPackage()) {
            initState = STATE_OTHER_TELTENO_APP_INSTALLED;
        }
    }
}

/*
 * Coordinates the app's protection features from one lazily created singleton. start runs a
 * StartupTask once, inline or on a new thread, moving protectionState from -2 (not started) to -1
 * (starting); the anti-virus controller's attach and detach callbacks later set 64 or 1 and notify
 * listeners. applyFeatureState is the one switch that turns each ProtectionFeature on or off,
 * reached from the start-up task, from license status changes, from reset and from main-thread
 * handler messages posted by postFeatureChange. reset disables every feature, clears stored
 * settings and returns the state to -2 so start can run again; CCR errors trigger that reset
 * through onError.
 */
package app.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telteno.activitymonitor.ActivityControlService;
import com.telteno.fcm.FcmRegistrationIntentService;
import com.telteno.applicationcontrol.ApplicationControlService;
import com.telteno.ms.browserhistory.SafeBrowsingService;
import com.telteno.ms.ccr.CcrManager;
import com.telteno.ms.engine.ApplicationStartupDialogTypeProvider;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.engine.ProtectionService;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettings.Key;
import com.telteno.ms.settings.FSMSPasswordUtility;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.tracking.local.LocalStatsManager;
import com.telteno.ms.tracking.local.businesslogic.LocalStatsBusinessLogic;
import com.telteno.ms.tracking.local.businesslogic.LocalStatsBusinessLogicImpl;
import com.telteno.ms.ui.ScanStateHandler;
import com.telteno.parentalcontrol.ParentalControlSettings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public final class ProtectionManager implements Handler.Callback, LicenseManager.StateListener, AntiVirusController.ControllerListener, ValueCallback, CcrFacade.ErrorCallback {
    private static ProtectionManager instance = null;
    /**
     * -2 means not started and -1 means start-up in progress; other values come from setState or
     * markReady. Volatile so that reads outside the lock see the latest value.
     */
    public volatile int protectionState = -2;
    private AppControlSettings featureStore;
    private PackageChangeReceiver packageReceiver;
    /**
     * True only while start runs the start-up task inline; during that time postFeatureChange
     * applies changes directly instead of posting them, and StartupTask schedules the next update.
     */
    boolean runSynchronously = false;
    private LinkedList<StateListener> listeners = new LinkedList();
    private UserAgentFilters featureHelper = null;
    private ScanStateHandler scanStateHandler = null;
    /**
     * Holds at most one receiver per slot; the map is created on first registration and dropped
     * again when its last receiver is unregistered.
     */
    private Map<ReceiverSlot, FeatureReceiver> receiverMap;
    public InfectionMonitor infectionMonitor = null;
    public AntiVirusController antiVirusController = null;
    /**
     * Runs handleMessage on the main thread: what 2 applies a feature change and what 3 rechecks
     * the remote sign-in state.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), this);
    public final LocalStatsBusinessLogic localStats;
    public final UserProfile userProfile = new UserProfile();

    @Override
    public final void onValue(Object o) {
        // The value must be a Key or the cast throws; only the three sign-in related keys post
        // message 3.
        Key key = (Key) o;
        if (key == Key.CCR_CLIENT_UUID || key == Key.CCR_CLIENT_PASSWORD || key == Key.HAS_SIGNED_IN_TO_SAFE_REMOTE_APP_CONTROL) {
            this.handler.sendEmptyMessage(3);
        }
    }

    private ProtectionManager() {
        this.infectionMonitor = new InfectionMonitor();
        Context appContext = MobileSecurityApplication.getAppContext();
        this.localStats = new LocalStatsBusinessLogicImpl(appContext);
    }

    public static synchronized ProtectionManager getInstance() {
        ProtectionManager protectionManager;
        synchronized (ProtectionManager.class) {
            if (instance == null) {
                instance = new ProtectionManager();
            }
            protectionManager = instance;
        }
        return protectionManager;
    }

    /**
     * Created lazily under the manager's lock; reset flushes it but keeps the same instance.
     */
    public final synchronized AppControlSettings getFeatureStore() {
        if (this.featureStore == null) {
            Context appContext = MobileSecurityApplication.getAppContext();
            this.featureStore = new AppControlManager(appContext);
        }
        return this.featureStore;
    }

    public final synchronized UserAgentFilters getFeatureHelper() {
        if (this.featureHelper == null) {
            this.featureHelper = new UserAgentFilters(MobileSecurityApplication.getAppContext());
        }
        return this.featureHelper;
    }

    public final synchronized void reset(Context context) {
        // Tears down in a fixed order: notifications and device admin, then connectivity and
        // license listeners, then every feature, then stored data, and finally posts message 101
        // to the license handler.
        new NotificationHelper(MobileSecurityApplication.getAppContext()).notificationManager.cancelAll();
        DeviceAdminHelper deviceAdmin = DeviceAdminHelper.getInstance();
        if (deviceAdmin.isAdminEnabled()) {
            // Removing the admin can throw SecurityException; the exception is ignored so the rest
            // of the reset still runs.
            try {
                deviceAdmin.devicePolicyManager.removeActiveAdmin(deviceAdmin.adminComponent);
            } catch (SecurityException e) {
            }
        }
        NetworkStatus instance = NetworkStatus.getInstance();
        if (instance.isPaused()) {
            instance.resume();
        }
        ConnectivityMonitor instance2 = ConnectivityMonitor.getInstance();
        // The monitor's listeners are cleared and its receiver unregistered under the monitor's
        // own lock, and the receiver is set to null so it is not unregistered a second time.
        synchronized (ConnectivityMonitor.lock) {
            if (instance2.listeners != null) {
                instance2.listeners.clear();
                if (instance2.receiver != null) {
                    MobileSecurityApplication.getAppContext().unregisterReceiver(instance2.receiver);
                    instance2.receiver = null;
                }
            }
        }
        LicenseManager instance3 = LicenseManager.getInstance();
        // Removed before the features are switched off, so onStatusChanged no longer reapplies
        // them during or after the reset.
        instance3.removeListener(this);
        SecureStore loadCache = ApplicationSettings.loadCache();
        AntiTheftController.getInstance().disableProtection();
        // Each feature is switched off with its stored setting updated (third argument true);
        // banking matches no branch in applyFeatureState, so its call only runs the shared
        // password check at the end.
        applyFeatureState(ProtectionFeature.ANTI_VIRUS.ordinal(), false, true, false);
        applyFeatureState(ProtectionFeature.BROWSING_PROTECTION.ordinal(), false, true, false);
        applyFeatureState(ProtectionFeature.BANKING_PROTECTION.ordinal(), false, true, false);
        applyFeatureState(ProtectionFeature.FINDER.ordinal(), false, true, false);
        applyFeatureState(ProtectionFeature.APPLICATION_PRIVACY.ordinal(), false, true, false);
        applyFeatureState(ProtectionFeature.PARENTAL_CONTROL.ordinal(), false, true, false);
        // Read before the stores are cleared, because SecureStore.clearAll and loadCache.clear
        // below erase it.
        boolean accessibilityOnce = ApplicationSettings.loadCache().getBoolean(Key.USER_ENABLED_ACCESSIBILITY_ONCE);
        AntiTheftController.getInstance().getSettings().clear();
        getFeatureStore().flush();
        ParentalControlSettings.getInstance().clear();
        SecureStore.clearAll(context);
        FsmsUpdateInformation instance5 = FsmsUpdateInformation.getInstance(context);
        instance5.clearInfoXml();
        instance5.clearPromotionMessaging();
        this.scanStateHandler = null;
        loadCache.clear();
        // Set back to -2 so that a later start runs the start-up task again; it is assigned
        // directly, so listeners are not notified.
        this.protectionState = -2;
        LicenseManager instance6 = LicenseManager.getInstance();
        instance6.handler.sendMessage(instance6.handler.obtainMessage(101));
        // The accessibility flag survives the reset
        if (accessibilityOnce) {
            ApplicationSettings.loadCache().putBoolean(Key.USER_ENABLED_ACCESSIBILITY_ONCE, true);
        }
    }

    public final synchronized void addListener(StateListener stateListener) {
        if (!this.listeners.contains(stateListener)) {
            this.listeners.add(stateListener);
            // A new listener is told the current state at once unless start-up has not finished
            // (-1 or -2); a listener that is already registered is ignored.
            if (!(this.protectionState == -1 || this.protectionState == -2)) {
                stateListener.onStateChanged(this.protectionState);
            }
        }
    }

    public final synchronized void removeListener(StateListener stateListener) {
        this.listeners.remove(stateListener);
    }

    synchronized void setState(int i) {
        this.protectionState = i;
        // Entering 64, from anti-virus attach or from start-up when no anti-virus feature exists,
        // also creates the notification channels.
        if (i == 64) {
            NotificationHelper.createNotificationChannels(MobileSecurityApplication.getAppContext(), true);
        }
        // Iterates over a copy so that listeners can add or remove themselves inside
        // onStateChanged without breaking the iteration.
        Iterator it = new LinkedList(this.listeners).iterator();
        while (it.hasNext()) {
            ((StateListener) it.next()).onStateChanged(this.protectionState);
        }
    }

    public final synchronized void start(boolean z, boolean z2) {
        // Only the first call after construction or reset does anything; calls made while starting
        // or already started are ignored.
        if (this.protectionState == -2) {
            this.runSynchronously = z;
            this.protectionState = -1;
            if (Build.VERSION.SDK_INT >= 26) {
                ProtectionService.startProtection(MobileSecurityApplication.getAppContext(), true);
            }
            Runnable startupTask = new StartupTask(this, z2);
            if (this.runSynchronously) {
                startupTask.run();
                // Cleared once the inline run finishes, so later feature changes go through the
                // main-thread handler again.
                this.runSynchronously = false;
            } else {
                new Thread(startupTask).start();
            }
        }
    }

    @Override
    public final void onAntiVirusAttached(AntiVirusController antiVirusController) {
        // Stored before setState so that listeners reacting to state 64 can already reach the
        // controller.
        this.antiVirusController = antiVirusController;
        setState(64);
    }

    @Override
    public final void onAntiVirusDetached() {
        this.antiVirusController = null;
        setState(1);
    }

    public final void postFeatureChange(int i, boolean z) {
        Message obtain = Message.obtain();
        // arg1 carries the ProtectionFeature ordinal and arg2 the on flag as 1 or 0; handleMessage
        // applies it with the stored setting updated and broadcasts allowed.
        obtain.arg1 = i;
        obtain.arg2 = z ? 1 : 0;
        obtain.what = 2;
        if (this.runSynchronously) {
            handleMessage(obtain);
        } else {
            this.handler.sendMessage(obtain);
        }
    }

    @Override
    public final boolean handleMessage(Message message) {
        boolean z = false;
        if (message.what == 2) {
            applyFeatureState(message.arg1, message.arg2 == 1, true, false);
        } else if (message.what != 3) {
            // Any other message code is reported as not handled.
            return z;
        } else {
            CcrManager ccrManager = new CcrManager();
            AppEnvironment.getInstance();
            if (!"https://%1$s.service.example/client-api/v3/clients/me/products/main".isEmpty()) {
                z = true;
            }
            Context appContext = MobileSecurityApplication.getAppContext();
            // Sign-in counts as complete when the user has signed in to remote app control, or
            // when parental control is off and CCR is configured; then the login prompt is
            // cleared, the notification with id -49 is cancelled and this listener is removed, so
            // later key changes no longer post message 3.
            if (z && (ApplicationSettings.loadCache().getBoolean(Key.HAS_SIGNED_IN_TO_SAFE_REMOTE_APP_CONTROL) || (!ProtectionFeature.PARENTAL_CONTROL.isEnabled(appContext) && ccrManager.configured))) {
                ApplicationStartupDialogTypeProvider.setSafeLoginRequired(false);
                NotificationHelper notificationHelper = new NotificationHelper(appContext);
                notificationHelper.notificationManager.cancel(-49);
                ApplicationSettings.loadCache().removeListener(this);
            }
        }
        return true;
    }

    /**
     * Dispatches on the ProtectionFeature ordinal i: z is the on or off value, z2 says whether to
     * store it in the feature's settings (anti-virus forwards it to its controller), and z3
     * suppresses the browser broadcasts. Banking has no branch, so only the shared password check
     * at the end applies to it.
     */
    final void applyFeatureState(int i, boolean z, boolean z2, boolean z3) {
        Context appContext = MobileSecurityApplication.getAppContext();
        ApplicationSettings loadCache = ApplicationSettings.loadCache();
        Intent intent;
        if (i == ProtectionFeature.ANTI_VIRUS.ordinal()) {
            if (this.antiVirusController != null) {
                this.antiVirusController.applySettings(z, z2);
            }
        } else if (i == ProtectionFeature.BROWSING_PROTECTION.ordinal()) {
            if (z2) {
                loadCache.putBoolean(Key.ENABLE_BROWSING_PROTECTION, z);
            }
            if (z && !z3) {
                intent = new Intent("com.telteno.browser.feature.enabled");
                appContext.sendBroadcast(intent);
            }
            if (Build.VERSION.SDK_INT < 23) {
                configureSafeBrowsing(appContext, z);
            }
            ProtectionService.startProtection(appContext);
        } else if (i != ProtectionFeature.BANKING_PROTECTION.ordinal()) {
            if (i == ProtectionFeature.FINDER.ordinal()) {
                AntiTheftController.getInstance().setSdCardReceiverEnabled(z);
            } else if (i == ProtectionFeature.PARENTAL_CONTROL.ordinal()) {
                int i3;
                if (z2) {
                    ParentalControlSettings.getInstance().setParentalControlEnabled(z);
                    getFeatureStore().updateEnabled(z);
                }
                ComponentName componentName = new ComponentName(appContext, ApplicationControlService.class);
                PackageManager packageManager = appContext.getPackageManager();
                // Component state 1 enables ApplicationControlService and 2 disables it; the state
                // is written only when it differs, and flag 1 keeps the app from being killed by
                // the change.
                if (z) {
                    i3 = 1;
                } else {
                    i3 = 2;
                }
                if (packageManager.getComponentEnabledSetting(componentName) != i3) {
                    packageManager.setComponentEnabledSetting(componentName, i3, 1);
                }
                // Registered once on enable and removed on disable, so repeated calls with the
                // same value neither register twice nor unregister a receiver that is not there.
                if (this.packageReceiver == null && z) {
                    this.packageReceiver = new PackageChangeReceiver();
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addDataScheme("package");
                    intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
                    intentFilter.addAction("android.intent.action.PACKAGE_CHANGED");
                    intentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
                    intentFilter.addAction("android.intent.action.PACKAGE_REPLACED");
                    appContext.registerReceiver(this.packageReceiver, intentFilter);
                } else if (!z && this.packageReceiver != null) {
                    appContext.unregisterReceiver(this.packageReceiver);
                    this.packageReceiver = null;
                }
                if (z) {
                    ApplicationControlService.start(appContext, new Intent(appContext, ApplicationControlService.class));
                }
                ExploitationProtectionController.getInstance().setExploitationProtection(z);
                getFeatureStore().setNotify(z);
                startActivityControl(appContext);
                if (!z3) {
                    intent = new Intent("com.telteno.browser.feature.enabled");
                    appContext.sendBroadcast(intent);
                }
                ProtectionService.startProtection(appContext);
            }
        }
        // Runs after every feature change: with parental control off, a stored shared master
        // password is cleared unless remote anti-theft is on and finder is available, so for
        // example turning off browsing protection with both off clears it.
        if (!ParentalControlSettings.getInstance().isParentalControlEnabled()) {
            if (AntiTheftController.getInstance().getSettings().isRemoteAntitheftEnabled()) {
                ProtectionFeature protectionFeature = ProtectionFeature.FINDER;
                // Keep the shared password while the finder feature is available
                if (appContext.getResources().getBoolean(protectionFeature.primaryResId) || appContext.getResources().getBoolean(protectionFeature.secondaryResId)) {
                    return;
                }
            }
            if (loadCache.contains(Key.SHARED_MASTER_PASSWORD)) {
                FSMSPasswordUtility.setPassword(null, null);
            }
        }
    }

    private static void startActivityControl(Context context) {
        // Started on every parental control change; enforcement follows the feature's current
        // enabled state rather than the z passed to applyFeatureState.
        boolean isEnabled = ProtectionFeature.PARENTAL_CONTROL.isEnabled(context);
        Intent intent = new Intent(context, ActivityControlService.class);
        intent.putExtra("com.telteno.activitymonitor.extra.EnableSecureBrowserEnforcement", isEnabled);
        context.startService(intent);
    }

    private static void configureSafeBrowsing(Context context, boolean z) {
        Intent intent = new Intent(context, SafeBrowsingService.class);
        intent.setAction("com.telteno.ms.browserhistory.action.CONFIGURE");
        intent.putExtra("settings.is.enabled", z);
        context.startService(intent);
    }

    public final synchronized void markReady() {
        this.protectionState = 64;
    }

    @Override
    public final void onStatusChanged(ServiceState serviceState, LicenceInfo licenceInfo) {
        Context appContext = MobileSecurityApplication.getAppContext();
        // Only a paid state stores the settings: Undefined, Expired and Free pass z2 false, so
        // each feature is reapplied from its current enabled flag without storing it.
        boolean z = (serviceState == ServiceState.Undefined || serviceState == ServiceState.Expired || serviceState == ServiceState.Free) ? false : true;
        applyFeatureState(ProtectionFeature.ANTI_VIRUS.ordinal(), ProtectionFeature.ANTI_VIRUS.isEnabled(appContext), z, false);
        applyFeatureState(ProtectionFeature.FINDER.ordinal(), ProtectionFeature.FINDER.isEnabled(appContext), z, false);
        applyFeatureState(ProtectionFeature.PARENTAL_CONTROL.ordinal(), ProtectionFeature.PARENTAL_CONTROL.isEnabled(appContext), z, false);
        applyFeatureState(ProtectionFeature.BROWSING_PROTECTION.ordinal(), ProtectionFeature.BROWSING_PROTECTION.isEnabled(appContext), z, false);
        applyFeatureState(ProtectionFeature.BANKING_PROTECTION.ordinal(), ProtectionFeature.BANKING_PROTECTION.isEnabled(appContext), z, false);
        SecureStore loadCache = ApplicationSettings.loadCache();
        // Resets the expiration launch counter to 0, stored as its JSON form.
        loadCache.putRaw(Key.UI_LAUNCHED_ON_EXPIRATION_COUNT, loadCache.gson.toJson(Integer.valueOf(0), int.class));
    }

    public final synchronized ScanStateHandler getScanStateHandler() {
        // Recreated lazily after reset sets it to null.
        if (this.scanStateHandler == null) {
            this.scanStateHandler = new ScanStateHandler();
        }
        return this.scanStateHandler;
    }

    /**
     * Hands the push token to the FCM registration service; forced registers again even when the
     * token is known.
     */
    public static void registerPushToken(boolean z, String str) {
        Intent intent = new Intent(z ? "register_forced" : "register");
        intent.putExtra("key_fcm_token", str);
        FcmRegistrationIntentService.startRegistration(MobileSecurityApplication.getAppContext(), intent);
    }

    public static void resetSafeBrowsing() {
        // Acts only below API 23 and only while browsing protection is enabled, the same range in
        // which configureSafeBrowsing is used.
        if (Build.VERSION.SDK_INT < 23) {
            Context appContext = MobileSecurityApplication.getAppContext();
            if (ProtectionFeature.BROWSING_PROTECTION.isEnabled(appContext)) {
                Intent intent = new Intent(appContext, SafeBrowsingService.class);
                intent.setAction("com.telteno.ms.browserhistory.action.RESET");
                appContext.startService(intent);
            }
        }
    }

    public static LocalStatsManager getLocalStatsManager() {
        return ((TrackingHelper) TrackingHelper.getInstance()).localTracker;
    }

    public final boolean registerFeatureReceiver(Context context, FeatureReceiver featureReceiver, ReceiverSlot receiverSlot) {
        boolean z = true;
        if (this.receiverMap == null) {
            this.receiverMap = new HashMap();
        }
        // A slot that is already taken is refused with false, and its existing receiver stays
        // registered.
        if (this.receiverMap.get(receiverSlot) != null) {
            (new Object[1])[0] = String.valueOf(receiverSlot);
            z = false;
        } else {
            Object[] objArr = new Object[]{String.valueOf(receiverSlot), featureReceiver.getClass().getName()};
            IntentFilter intentFilter = new IntentFilter("98dfjkhf a97");
            // Receivers are ordered by their slot
            intentFilter.setPriority(receiverSlot.ordinal());
            context.registerReceiver(featureReceiver, intentFilter);
            this.receiverMap.put(receiverSlot, featureReceiver);
        }
        return z;
    }

    public final void unregisterFeatureReceiver(Context context, ReceiverSlot receiverSlot) {
        if (this.receiverMap != null) {
            FeatureReceiver featureReceiver = this.receiverMap.remove(receiverSlot);
            // An unknown slot does nothing; removing the last receiver drops the map, so the next
            // registration creates a new one.
            if (featureReceiver == null) {
                (new Object[1])[0] = String.valueOf(receiverSlot);
                return;
            }
            context.unregisterReceiver(featureReceiver);
            if (this.receiverMap.isEmpty()) {
                this.receiverMap = null;
            }
            Object[] objArr = new Object[]{String.valueOf(receiverSlot), featureReceiver.getClass().getName()};
        }
    }

    @Override
    public final void onError() {
        // A CCR error leads to a full reset, which also returns the state to -2.
        reset(MobileSecurityApplication.getAppContext());
    }

    /** Notified when the protection state changes. */
    /**
     * The profile of the signed-in user; a child profile restricts what the device user may change.
     */
    public static final class UserProfile {
        /**
         * Read from settings on every call, so a profile change takes effect without refreshing
         * anything.
         */
        public final boolean isRestricted() {
            return ApplicationSettings.loadCache().getBoolean(Key.IS_SAFE_USER_PROFILE_TYPE_CHILD);
        }
    }

    public interface StateListener {
        void onStateChanged(int state);
    }
}

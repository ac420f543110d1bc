/*
 * Runs a background service that binds to ActivityInterceptionService, registers a listener there,
 * and answers intercepted tasks and launches by opening PasswordVerificationActivity or by
 * reporting a verification failure. Binder callbacks only post messages to a Handler on the
 * service's thread, so handleMessage does all the activity launching and attempt counting. Three
 * settings, an exploitation-protection bit mask and two booleans, arrive as start-intent extras
 * and are pushed to the remote manager by applySettings. If the service is destroyed without
 * having stopped itself, it restarts with the same settings. A start request that arrives before
 * the binder connects is recorded in pendingSync and replayed in onServiceConnected.
 */
package com.telteno.activitymonitor;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;

import com.telteno.ms.accessibility.FsAccessibility;
import com.telteno.ms.accessibility.FsAccessibilityService;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.engine.ProtectionService;
import com.telteno.ms.engine.SecurityCodeCache;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.ui.PasswordVerificationActivity;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.core.ActivityInterceptionListener;
import app.core.ActivityInterceptionManager;
import app.core.AppControlSettings;
import app.core.BooleanCallback;
import app.core.DeviceInfo;
import app.core.EntryRegistry;
import app.core.NetworkTime;
import app.core.ProtectionManager;
import app.core.SettingKey;
import app.core.TimeTracker;
import app.core.ValueCallback;

/**
 * Implements Handler.Callback so the handler built in onCreate routes msgClick, msgLaunch and
 * msgWindowMode to handleMessage on this service's thread.
 */
public class ActivityControlService extends Service implements Handler.Callback {
    /** Listens to the Interception service */
    private final ActivityInterceptionListener.ListenerStub interceptionListener;

    /**
     * Created in onCreate before bindService, so the listener callbacks that post to it find it
     * set.
     */
    private Handler handler;

    /**
     * Null until onServiceConnected and again after a disconnect; every use in this class checks
     * for null first.
     */
    private ActivityInterceptionManager interceptionManager = null;
    /**
     * Bit mask sent to the manager through setMode. For example, flags 0b101 with a disable extra
     * of 0b001 become 0b100.
     */
    private int exploitationProtectionFlags = 0;
    private boolean secureBrowserEnforcement = false;
    private boolean applicationControlling = false;
    /**
     * Holds the result of bindService, so onDestroy unbinds only a connection that was actually
     * requested.
     */
    private boolean interceptionServiceBound = false;
    /**
     * Set only on the all-disabled path of onStartCommand; onDestroy restarts the service whenever
     * this is still false.
     */
    private boolean stoppingSelf = false;
    /**
     * Set when startInterception runs before the manager is connected; onServiceConnected replays
     * the call and startInterception clears the flag.
     */
    private boolean pendingSync = false;
    /**
     * Maps a base package name to its attempt entry. It is non-null only while
     * updateInterceptionState considers app control enabled, and it is accessed under
     * synchronized(this) in handleMessage.
     */
    private EntryRegistry passwordAttemptTracker = null;
    private final BooleanCallback windowModeListener;
    private final ServiceConnection interceptionConnection;
    private final ValueCallback<SettingKey> settingsListener;

    public ActivityControlService() {
        super();
        final ActivityControlService self = this;

        /** Listens to Interception Manager status */
        interceptionConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                name.getClassName();
                if (service == null) {
                    self.interceptionManager = null;
                } else {
                    // An in-process binder returns its own interface object here; any other binder
                    // is wrapped in a Proxy so the calls below go over IPC.
                    IInterface localInterface = service.queryLocalInterface("com.telteno.activitymonitor.IActivityInterceptionManager");
                    self.interceptionManager = localInterface instanceof ActivityInterceptionManager
                            ? (ActivityInterceptionManager) localInterface
                            : new ActivityInterceptionManager.Stub.Proxy(service);
                }
                if (self.interceptionManager != null) {
                    try {

                        // Settings are applied and the manager is reset only when addListener
                        // reports true; applySettings runs first so the reset happens with the
                        // current mode already set.
                        if (self.interceptionManager.addListener(self.interceptionListener)) {
                            self.applySettings();
                            self.interceptionManager.reset();
                        }

                        // Replays a startInterception request made while no manager was connected.
                        if (self.pendingSync) self.startInterception();
                    } catch (RemoteException exc) {

                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                name.getClassName();
                // Later calls skip the remote manager until the service connects again.
                self.interceptionManager = null;
            }
        };

        /** Listens to the Interception service */
        interceptionListener = new ActivityInterceptionListener.ListenerStub() {
            @Override
            public void onTaskIntercepted(TaskInfo task) {
                // Intercepted tasks are handled after a 100 ms delay, while launches below are
                // posted immediately.
                Message message = self.handler.obtainMessage(msgClick);
                message.obj = task;
                self.handler.sendMessageDelayed(message, 100);
            }

            @Override
            public void onActivityLaunched(TaskInfo task) {
                Message message = self.handler.obtainMessage(msgLaunch);
                message.obj = task;
                self.handler.sendMessage(message);
            }

            @Override
            public void onPackageKilled(String packageName) {

            }
        };

        /** Requests an interception state update */
        windowModeListener = new BooleanCallback() {
            @Override
            public void onResult(boolean mode) {
                // Only a true result triggers a re-evaluation; false is ignored.
                if (mode)
                    self.handler.sendEmptyMessage(msgWindowMode);
            }
        };

        /** Listens to AppControlSettings */
        settingsListener = new ValueCallback<SettingKey>() {
            @Override
            public void onValue(SettingKey value) {
                // Only a change to TIME_LIMITS_ENABLED triggers a re-evaluation; other setting
                // keys are ignored.
                if (value == SettingKey.TIME_LIMITS_ENABLED)
                    self.handler.sendEmptyMessage(msgWindowMode);
            }
        };
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must stay before bindService; otherwise a connection callback could post to a null
        // handler.
        this.handler = new Handler(this);

        // Bind to Interception service
        this.interceptionServiceBound = bindService(new Intent(this, ActivityInterceptionService.class), interceptionConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Clears the manager and detaches the listener before unbinding, while the connection
        // still exists.
        if (interceptionManager != null) {
            try {
                interceptionManager.clear();
                interceptionManager.removeListener(interceptionListener);
            } catch (RemoteException exc) { }
        }

        if (interceptionServiceBound)
            unbindService(interceptionConnection);

        // Restart is needed whenever destruction did not come from the all-disabled path in
        // onStartCommand.
        boolean restart = !this.stoppingSelf;
        // Get context object
        Context context = getApplicationContext();

        // Store these before calling super.onDestroy()
        int exploitationProtectionFlags = this.exploitationProtectionFlags;
        boolean enableSecureBrowserEnforcement = this.secureBrowserEnforcement;
        boolean enableApplicationControlling = this.applicationControlling;

        super.onDestroy();

        // Sends the user to the home screen, then restarts with the saved settings. The fresh
        // instance starts with a mask of 0, and onStartCommand ORs the enable extra into it, so
        // the mask is restored exactly.
        if (restart) {
            // Go to the home screen
            try {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                context.startActivity(intent);
            }
            catch (SecurityException e) {
                // Falls back to the accessibility service when the home intent is refused or no
                // home activity exists.
                FsAccessibilityService.goHome();
            }
            catch (ActivityNotFoundException e) {
                FsAccessibilityService.goHome();
            }

            // Create new command to restart the service
            Intent start = new Intent(context, ActivityControlService.class);
            start.putExtra("com.telteno.activitymonitor.extra.enableExploitationProtection", exploitationProtectionFlags);
            start.putExtra("com.telteno.activitymonitor.extra.EnableSecureBrowserEnforcement", enableSecureBrowserEnforcement);
            start.putExtra("com.telteno.activitymonitor.extra.enableApplicationControlling", enableApplicationControlling);
            context.startService(start);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding not allowed
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // REDELIVER_INTENT makes the system redeliver the last intent if the process is killed;
        // the all-disabled path changes this to START_NOT_STICKY.
        int startResult = START_REDELIVER_INTENT;

        // This action only starts interception and leaves all three settings untouched.
        if (intent != null && "action_hjrg45eds_8wmn".equals(intent.getAction())) {
            startInterception();
        }
        else {
            // Disable bits are cleared before enable bits are set, so an intent carrying both ends
            // with the enable bits on. For example, 0b011 with disable 0b011 and enable 0b001
            // gives 0b001.
            if (intent != null && intent.hasExtra("com.telteno.activitymonitor.extra.DisableExploitationProtection")) {
                int disableFlags = intent.getIntExtra("com.telteno.activitymonitor.extra.DisableExploitationProtection", 0);

                if (disableFlags != 0)
                    this.exploitationProtectionFlags &= ~disableFlags;
                // else ignore
            }

            if (intent != null && intent.hasExtra("com.telteno.activitymonitor.extra.enableExploitationProtection")) {
                int enableFlags = intent.getIntExtra("com.telteno.activitymonitor.extra.enableExploitationProtection", 0);

                if (enableFlags != 0)
                    this.exploitationProtectionFlags |= enableFlags;
                // else ignore
            }

            // The boolean extras are read only when present, so an intent without them keeps the
            // current values.
            if (intent != null && intent.hasExtra("com.telteno.activitymonitor.extra.EnableSecureBrowserEnforcement"))
                this.secureBrowserEnforcement = intent.getBooleanExtra("com.telteno.activitymonitor.extra.EnableSecureBrowserEnforcement", true);

            if (intent != null && intent.hasExtra("com.telteno.activitymonitor.extra.enableApplicationControlling"))
                this.applicationControlling = intent.getBooleanExtra("com.telteno.activitymonitor.extra.enableApplicationControlling", true);

            // When the mask is 0 and both booleans are false, nothing is left to enforce.
            if (this.exploitationProtectionFlags == 0 && !this.secureBrowserEnforcement && !this.applicationControlling) {
                // All disabled. Stop self
                this.stoppingSelf = true;
                // stopSelf(startId) stops the service only if no newer start request has arrived;
                // onDestroy then sees stoppingSelf and skips the restart.
                stopSelf(startId);

                startResult = START_NOT_STICKY;
            }
            else
                applySettings();
        }

        return startResult;
    }

    @Override
    public boolean handleMessage(Message message) {
        final int msgId = message.what;

        // Click and launch messages must pass a readiness check first; window-mode messages go
        // straight to the switch.
        if (message.what != msgWindowMode) {
            boolean isMultiWindow = false;

            // On Android N and above, scans the weakly held started activities for any in
            // multi-window mode. Cleared references are skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                SecurityCodeCache cache = SecurityCodeCache.getInstance();

                for (Map.Entry<String, List<WeakReference<Activity>>> entry : cache.startedActivities.entrySet()) {
                    for (WeakReference<Activity> ref : entry.getValue()) {
                        Activity activity = ref.get();

                        if (activity != null && activity.isInMultiWindowMode()) {
                            isMultiWindow = true;
                            break;
                        }
                    }

                    if (isMultiWindow)
                        break;
                }
            }

            SecurityCodeCache cache = SecurityCodeCache.getInstance();

            // With activities started, none paused and no platform multi-window support, the
            // message is dropped unless a multi-window activity was found or the
            // "multi_window_enabled" system setting equals 1. A missing setting reads as -1 and
            // counts as off.
            if (cache.startedActivityCount > 0 && cache.pausedActivities.isEmpty() && !DeviceInfo.isMultiWindowSupported()) {
                Context context = MobileSecurityApplication.getAppContext();
                boolean isSplitScreen = Settings.System.getInt(context.getContentResolver(), "multi_window_enabled", -1) == 1;

                if (!isMultiWindow && !isSplitScreen) {
                    // Security code cache is not ready yet, ignore the message
                    return true;
                }
            }

            // Every click or launch message that passes the check clears cache.verified before it
            // is dispatched.
            cache.verified = false;
        }

        switch (msgId) {
            // Handle intercepted task
            case msgClick: {
                TaskInfo task = (TaskInfo) message.obj;

                // The top activity's package is shown as the blocked app, while attempts are
                // counted per base activity package below.
                String packageName = task.topActivity.getPackageName();

                // Locks on the service while reading and updating the tracker and its entries.
                synchronized (this) {
                    if (passwordAttemptTracker != null) {
                        // Count repeated attempts for the base package within 45 seconds
                        EntryRegistry tracker = passwordAttemptTracker;
                        String basePackage = task.baseActivity.getPackageName();
                        TimeTracker timeTracker = TimeTracker.getInstance();
                        Date now;
                        // Any overrideMillis other than -1000 replaces network time as the current
                        // time.
                        if (timeTracker.overrideMillis != -1000L) {
                            now = new Date(timeTracker.overrideMillis);
                        } else {
                            now = NetworkTime.getInstance(this).getCurrentTime();
                        }
                        EntryRegistry.Entry attempt = tracker.entries.get(basePackage);
                        int behavior;
                        // A first click for a package creates an entry with behavior 0. Within 45
                        // s of that entry's stored timestamp, each click raises its count. This
                        // code never refreshes the timestamp. When the count is 3, the next click
                        // raises it to 4 with behavior 1, and every later click gives behavior 2
                        // until the tracker is cleared. A click outside the window, or one with a
                        // non-positive elapsed time, removes the entry.
                        if (attempt == null) {
                            EntryRegistry.Entry newAttempt = new EntryRegistry.Entry(now.getTime());
                            tracker.entries.put(basePackage, newAttempt);
                            behavior = 0;
                        } else {
                            long elapsed = now.getTime() - attempt.timestamp;
                            if (attempt.count > 3) {
                                behavior = 2;
                            } else if (attempt.count == 3) {
                                attempt.count++;
                                behavior = 1;
                            } else if (elapsed > 0L && elapsed <= 45000L) {
                                attempt.count++;
                                behavior = 0;
                            } else {
                                tracker.entries.remove(basePackage);
                                behavior = 0;
                            }
                        }
                        // When the tracker is null, behavior keeps the value carried in the
                        // parcel.
                        task.behavior = behavior;
                    }
                }

                // Behavior 2 shows no password screen; instead it broadcasts the failure, marks
                // the feature store as malfunctioning and starts ProtectionService.
                if (task.behavior != 2) {
                    Intent intent = new Intent(this, PasswordVerificationActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    intent.putExtra("com.telteno.activitymonitor.extra.BLOCKED_APP_NAME", packageName);
                    intent.putExtra("com.telteno.activitymonitor.extra.BLOCKED_ACTIVITY_NAME", task.topActivity.getShortClassName());

                    // Both branches set the same extra. Behavior 1 always calls startActivity,
                    // while other values go through a PendingIntent when usedHomeButton is set.
                    if (task.behavior == 1) {
                        intent.putExtra("com.telteno.activitymonitor.extra.APPLICATION_BEING_BLOCKED", true);
                        startActivity(intent);
                    } else {
                        intent.putExtra("com.telteno.activitymonitor.extra.APPLICATION_BEING_BLOCKED", true);
                        if (task.usedHomeButton) {
                            // In the home-button case the screen is launched by sending a
                            // PendingIntent; a cancelled intent is only logged.
                            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(),
                                    0, intent, 0);

                            try {
                                contentIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                e.printStackTrace();
                            }
                        } else
                            startActivity(intent);
                    }
                }

                else {
                    Intent verificationFailed = new Intent("telteno.CustomBroadcastIntent.password_verification_fail");
                    sendBroadcast(verificationFailed);
                    ProtectionManager.getInstance().getFeatureStore().setMalfunction(true);
                    ProtectionService.startProtection(this);
                }

                break;
            }

            // Handle launched activity
            case msgLaunch: {
                TaskInfo task = (TaskInfo) (message.obj);

                // Launch messages skip attempt counting and always open the verification screen
                // flagged as blocking an exploiter.
                Intent intent = new Intent(this, PasswordVerificationActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                intent.putExtra("com.telteno.activitymonitor.extra.EXPLOITER_BEING_BLOCKED", true);
                if (task.usedHomeButton) {
                    PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(),
                            0, intent, 0);

                    try {
                        contentIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                } else
                    startActivity(intent);

                break;
            }

            // Update interception state
            case msgWindowMode: {
                // Re-evaluates app control, which also clears the attempt counts.
                updateInterceptionState();

                break;
            }

            default:
                // Only the three message codes declared at the end of this class are valid; any
                // other code throws.
                throw new IllegalArgumentException("unhandled message: " + message.what);
        }

        return true;
    }

    /**
     * With a manager connected, updates the interception state now; otherwise it sets pendingSync
     * so onServiceConnected calls this again.
     */
    private void startInterception() {
        if (this.interceptionManager != null) {
            this.pendingSync = false;
            try {
                this.interceptionManager.isActive();
            } catch (RemoteException exc) { }

            updateInterceptionState();
        }
        else this.pendingSync = true;
    }

    /**
     * Does nothing without a manager; onServiceConnected calls this once a connection exists. The
     * mask goes to setMode, secureBrowserEnforcement to setBlocking, and applicationControlling to
     * setPaused.
     */
    private void applySettings() {
        if (this.interceptionManager != null) {
            updateInterceptionState();

            try {
                interceptionManager.setMode(this.exploitationProtectionFlags);
                interceptionManager.setBlocking(this.secureBrowserEnforcement);
                interceptionManager.setPaused(this.applicationControlling);
            } catch (RemoteException exc) { }
        }
    }

    /**
     * App control counts as enabled only on Android M and above, with applicationControlling set
     * and USER_ENABLED_ACCESSIBILITY_ONCE false. A null tracker marks the listeners as
     * unregistered, so they are added once when the tracker is created. Every call while enabled
     * clears all attempt counts.
     */
    private void updateInterceptionState() {
        FsAccessibility.isAvailable();
        boolean secureBrowserAccessibilityShown = ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.USER_ENABLED_ACCESSIBILITY_ONCE).booleanValue();

        boolean appControlEnabled = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                this.applicationControlling &&
                !secureBrowserAccessibilityShown);
        AppControlSettings es = ProtectionManager.getInstance().getFeatureStore();

        if (!appControlEnabled) {
            this.passwordAttemptTracker = null;
            es.removeListener( windowModeListener );
            es.removeSettingListener( settingsListener );
        } else {
            if (this.passwordAttemptTracker == null) {
                this.passwordAttemptTracker = new EntryRegistry();
                es.addListener( windowModeListener );
                es.addSettingListener( settingsListener );
            }

            this.passwordAttemptTracker.entries.clear();
        }
    }

    /**
     * The what codes handled by handleMessage; the two listener callbacks attach a TaskInfo to the
     * msgClick and msgLaunch messages they post.
     */
    static final int msgClick = 12;
    static final int msgLaunch = 13;
    static final int msgWindowMode = 14;
}

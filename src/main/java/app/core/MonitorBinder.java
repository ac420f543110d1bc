/*
 * Binder service that routes tasks reported by an accessibility-based InterceptionGate through an
 * ordered set of TaskInterceptor handlers and relays the result to remote listeners. The gate
 * calls onTaskReady, which tries the handlers in ascending key order; the first whose enforce
 * returns true has its result sent to every registered ActivityInterceptionListener. reset
 * installs this object as the gate's callback and registers the password and screen receivers, and
 * clear stops the gate and removes them. Three monitors guard separate state: lock for the gate
 * and receivers, handlers for the map, and callbacks for the listener list.
 */
package app.core;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.RemoteCallbackList;

import com.telteno.activitymonitor.TaskInfo;
import com.telteno.ms.accessibility.FsAccessibilityActivityMonitor;
import com.telteno.ms.engine.ProtectionService;
import com.telteno.ms.settings.ApplicationSettings;

import java.util.SortedMap;
import java.util.TreeMap;

public final class MonitorBinder
    extends ActivityInterceptionManager.Stub
    implements InterceptionGate.InterceptionCallback {

    /**
     * Guards monitor, passwordReceiver and userPresentReceiver; handler and listener state use
     * their own collections as monitors instead.
     */
    private final Object lock = new Object();
    final Context context;

    private InterceptionGate monitor;
    /**
     * Keys fix priority because TreeMap iterates in ascending order: 1 is set by setMode, 2 by
     * setPaused, 3 by setBlocking.
     */
    final SortedMap<Integer, TaskInterceptor> handlers;
    final KeyguardManager keyguardManager;
    private final RemoteCallbackList<ActivityInterceptionListener> callbacks;

    private BroadcastReceiver passwordReceiver;
    private BroadcastReceiver userPresentReceiver;

    public MonitorBinder(Context c) {
        this.context = c.getApplicationContext();
        this.monitor = new FsAccessibilityActivityMonitor(this.context);
        this.handlers = new TreeMap<>();
        this.callbacks = new RemoteCallbackList<>();
        this.keyguardManager = (KeyguardManager)
            this.context.getSystemService(Context.KEYGUARD_SERVICE);
    }

    @Override
    public boolean isActive() {
        // Returns true only on the first call after the settings flag is unset; that call sets the
        // flag, clears the malfunction state, starts protection and swaps in a fresh gate.
        boolean monitorReplaced = false;
        synchronized (this.lock) {
            if (!ApplicationSettings.loadCache().getBoolean(
                ApplicationSettings.Key.USER_ENABLED_ACCESSIBILITY_ONCE)) {

                ApplicationSettings.loadCache().putBoolean(
                    ApplicationSettings.Key.USER_ENABLED_ACCESSIBILITY_ONCE,
                    true);

                ProtectionManager.getInstance().getFeatureStore()
                    .setMalfunction(false);
                ProtectionService.startProtection(this.context);

                InterceptionGate mon = new FsAccessibilityActivityMonitor(
                    this.context);
                // The new gate takes this object as callback only if the old one was running, so a
                // gate that was never started stays without a callback until reset.
                if (this.monitor.isActive()) {
                    this.monitor.stop();
                    mon.setCallback(this);
                }
                this.monitor = mon;
                monitorReplaced = true;
            }
        }
        return monitorReplaced;
    }

    @Override
    public boolean addListener(ActivityInterceptionListener listener) {
        synchronized (this.callbacks) {
            return this.callbacks.register(listener);
        }
    }

    @Override
    public boolean removeListener(ActivityInterceptionListener listener) {
        synchronized (this.callbacks) {
            return this.callbacks.unregister(listener);
        }
    }

    @Override
    public void setMode(final int timeout) {
        synchronized (this.handlers) {
            // A nonzero timeout reuses the existing key-1 handler when present and only reloads
            // its exemptions; zero drops the handler.
            if (timeout != 0) {
                ActivityInterceptor h = (ActivityInterceptor)
                    this.handlers.get(1);
                if (h == null) {
                    h = new ActivityInterceptor(this.context);
                    this.handlers.put(1, h);
                }
                h.loadExemptions(timeout);
            } else {
                this.handlers.remove(1);
            }
        }
    }

    @Override
    public void setBlocking(final boolean enable) {
        synchronized (this.handlers) {
            if (enable) {
                // Any handler already at key 3 is replaced by the new one.
                this.handlers.put(3, new SecureBrowserEnforcer(this.context));
            } else {
                SecureBrowserEnforcer h = (SecureBrowserEnforcer)
                    this.handlers.remove(3);
                // The removed enforcer's package receiver is unregistered and nulled here, since
                // dropping the map entry alone would leave it registered.
                if (h != null && h.packageReceiver != null) {
                    h.appContext.unregisterReceiver(h.packageReceiver);
                    h.packageReceiver = null;
                }
            }
        }
    }

    @Override
    public void setPaused(final boolean enable) {
        synchronized (this.handlers) {
            if (enable) {
                this.handlers.put(2,
                    new ApplicationTimeLimiter(this.context, this));
            } else {
                this.handlers.remove(2);
            }
        }
    }

    @Override
    public void reset() {
        synchronized (this.lock) {
            // Runs only while the gate is stopped, so repeated calls on a running gate do nothing.
            if (!this.monitor.isActive()) {
                this.monitor.setCallback(this);
                // Drops any receivers left from an earlier start so the same broadcasts are not
                // delivered twice.
                this.unregisterReceivers();
                this.passwordReceiver = new PasswordVerificationReceiver(this);
                IntentFilter intf = new IntentFilter();
                intf.addAction("telteno.CustomBroadcastIntent.password_verification_success");
                intf.addAction("telteno.CustomBroadcastIntent.password_verification_fail");
                intf.addAction("telteno.CustomBroadcastIntent.password_verification_cancel_by_system_ui");
                // From Android 13 on, the RECEIVER_NOT_EXPORTED flag keeps the receiver from
                // accepting broadcasts sent by other apps.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    this.context.registerReceiver(this.passwordReceiver, intf,
                        Context.RECEIVER_NOT_EXPORTED);
                } else {
                    // Only senders holding the app's own signature permission reach the receiver.
                    this.context.registerReceiver(this.passwordReceiver, intf,
                        this.context.getPackageName() + ".permission.passwordverification", null);
                }

                this.userPresentReceiver = new ScreenStateReceiver(this);
                IntentFilter intf2 = new IntentFilter();
                intf2.addAction(Intent.ACTION_USER_PRESENT);
                intf2.addAction(Intent.ACTION_SCREEN_OFF);
                intf2.addAction(Intent.ACTION_SCREEN_ON);
                this.context.registerReceiver(this.userPresentReceiver, intf2);
            }
        }
    }

    @Override
    public void clear() {
        synchronized (this.lock) {
            // Receivers are removed only when the gate was running; a stopped gate leaves them
            // untouched.
            if (this.monitor.isActive()) {
                this.monitor.stop();
                this.unregisterReceivers();
            }
        }
    }

    /**
     * Stops the monitor and every handler before the hosting service goes away.
     */
    public void release() {
        // Order matters: clear stops the gate so no new tasks arrive, and setBlocking(false)
        // unregisters the enforcer's package receiver before handlers.clear discards the reference
        // to it.
        this.clear();
        this.setBlocking(false);
        synchronized (this.handlers) {
            this.handlers.clear();
        }
        // After kill the listener list accepts no new registrations.
        this.callbacks.kill();
    }

    /**
     * Callers hold lock; nulling each field makes a second call a no-op instead of unregistering
     * the same receiver twice.
     */
    private void unregisterReceivers() {
        if (this.passwordReceiver != null) {
            this.context.unregisterReceiver(this.passwordReceiver);
            this.passwordReceiver = null;
        }
        if (this.userPresentReceiver != null) {
            this.context.unregisterReceiver(this.userPresentReceiver);
            this.userPresentReceiver = null;
        }
    }

    final void broadcastTaskInfo(
        TaskInterceptor handler, TaskInfo taskInfo) {

        synchronized (this.callbacks) {
            // beginBroadcast returns the listener count and must be paired with finishBroadcast;
            // with 3 listeners, i goes 3, 2, 1 and delivers to items 2, 1, 0.
            int i = this.callbacks.beginBroadcast();
            while (i > 0) {
                handler.notifyListener(
                    this.callbacks.getBroadcastItem(i -= 1), taskInfo);
            }
            this.callbacks.finishBroadcast();
        }
    }

    @Override
    public final void onTaskReady(final TaskInfo taskInfo) {
        // A null task is ignored and no handler runs.
        if (taskInfo != null) {
            synchronized (this.handlers) {
                for (TaskInterceptor h : this.handlers.values()) {
                    // Only the first handler that enforces is broadcast: if keys 1 and 3 are both
                    // present and key 1 returns true, key 3 never sees the task.
                    if (h.enforce(taskInfo)) {
                        this.broadcastTaskInfo(h, taskInfo);
                        break;
                    }
                }
            }
        }
    }

}

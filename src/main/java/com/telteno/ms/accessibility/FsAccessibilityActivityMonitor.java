/*
 * Turns the window changes reported by FsAccessibilityService into TaskInfo objects for an
 * InterceptionGate callback. setCallback stores the callback and adds the monitor to a static
 * registry. The service calls dispatchWindowChange, which copies the registry and passes the
 * component to every monitor in it. stop removes the monitor from the registry and clears its
 * callback. Each monitor remembers the last component it delivered so that repeated reports of the
 * same window are dropped. The registry and each monitor have separate locks, and the callback
 * runs outside both.
 */
package com.telteno.ms.accessibility;

import android.content.ComponentName;
import android.content.Context;

import com.telteno.activitymonitor.TaskInfo;

import java.util.ArrayList;
import java.util.List;

import app.core.InterceptionGate;

/**
 * Watches which app comes to the front through the accessibility service: each window-state
 * change becomes a TaskInfo that is handed to the callback.
 */
public class FsAccessibilityActivityMonitor implements InterceptionGate {
    /**
     * The registry shared by setCallback, stop and dispatchWindowChange. Every access locks on the
     * list itself.
     */
    private static final List<FsAccessibilityActivityMonitor> monitors = new ArrayList<FsAccessibilityActivityMonitor>();

    private final Context context;
    private InterceptionCallback callback = null;
    /**
     * The last component delivered. stop clears it, so after a restart the first window is
     * delivered even if it is the same one as before.
     */
    private ComponentName lastComponent = null;

    public FsAccessibilityActivityMonitor(Context context) {
        // Keeps the application context, so a monitor never holds an Activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * Hands a window that came to the front to every active monitor.
     */
    static void dispatchWindowChange(Context context, ComponentName component) {
        List<FsAccessibilityActivityMonitor> active;
        synchronized (monitors) {
            // Copied under the lock so that a callback calling stop or setCallback does not change
            // the list while it is being iterated.
            active = new ArrayList<FsAccessibilityActivityMonitor>(monitors);
        }
        for (FsAccessibilityActivityMonitor monitor : active) {
            monitor.onWindowChanged(component);
        }
    }

    private void onWindowChanged(ComponentName component) {
        InterceptionCallback target;
        synchronized (this) {
            target = this.callback;
            // The same window reported again (a redraw of its state) is no new launch.
            if (target == null || component.equals(this.lastComponent)) {
                return;
            }
            this.lastComponent = component;
        }
        // The TaskInfo is built and delivered outside the lock. A callback that calls stop or
        // setCallback on this monitor therefore cannot deadlock on it.
        TaskInfo task = new TaskInfo();
        task.topActivity = component;
        task.baseActivity = component;
        // getLaunchIntentForPackage returns null for a package with no launcher entry, so the
        // task's intent may be null.
        task.intent = this.context.getPackageManager().getLaunchIntentForPackage(component.getPackageName());
        target.onTaskReady(task);
    }

    /**
     * Stops delivering tasks. Returns whether the monitor was active.
     */
    @Override
    public boolean stop() {
        // The monitor is removed from the registry first, so later dispatches skip it. A dispatch
        // that reads the callback after this method has cleared it sees null and returns.
        synchronized (monitors) {
            monitors.remove(this);
        }
        synchronized (this) {
            boolean wasActive = this.callback != null;
            this.callback = null;
            this.lastComponent = null;
            return wasActive;
        }
    }

    /**
     * Starts delivering the tasks that come to the front to the given callback.
     */
    @Override
    public boolean setCallback(InterceptionCallback callback) {
        synchronized (this) {
            this.callback = callback;
        }
        synchronized (monitors) {
            if (!monitors.contains(this)) {
                monitors.add(this);
            }
        }
        // The callback is registered even when the service is off. The return value tells the
        // caller whether events will actually arrive.
        return FsAccessibility.isServiceEnabled(this.context);
    }

    @Override
    public synchronized boolean isActive() {
        return this.callback != null;
    }
}

/*
 * Runs as the system-bound accessibility service and exposes its running instance through a static
 * field. onServiceConnected publishes the instance, and onUnbind and onDestroy clear it, so
 * goHome, goBack and clickViewById do nothing while the service is not connected.
 * onAccessibilityEvent keeps only window-state changes. It counts and drops those from the system
 * UI and the edge panel through FsAccessibility, and passes the rest on as a ComponentName to
 * FsAccessibilityActivityMonitor.dispatchWindowChange.
 */
package com.telteno.ms.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;

/**
 * The app's accessibility service. It hands every window-state change to the activity monitors
 * that are listening, and lets the interceptors go home, go back or click a view on the screen.
 */
public class FsAccessibilityService extends AccessibilityService {
    /**
     * The settings page of this service in the system settings, where the user can switch it off.
     */
    public static final ComponentName settingsComponent = new ComponentName("com.android.settings",
            "com.android.settings.Settings$AccessibilityDetailsSettingsActivity");

    /**
     * Each static helper copies this field into a local once. Clearing the field between the null
     * check and the call therefore cannot cause a NullPointerException.
     */
    private static FsAccessibilityService instance = null;

    /**
     * The running service, or null while the user has not switched it on.
     */
    public static FsAccessibilityService getInstance() {
        return instance;
    }

    public static void goHome() {
        FsAccessibilityService service = instance;
        if (service != null) {
            service.performGlobalAction(GLOBAL_ACTION_HOME);
        }
    }

    public static void goBack() {
        FsAccessibilityService service = instance;
        if (service != null) {
            service.performGlobalAction(GLOBAL_ACTION_BACK);
        }
    }

    /**
     * Clicks every view with the given resource id in the active window.
     */
    public static void clickViewById(String viewId) {
        FsAccessibilityService service = instance;
        if (service == null) {
            return;
        }
        // getRootInActiveWindow returns null when there is no active window or the window content
        // cannot be retrieved; in that case nothing is clicked.
        AccessibilityNodeInfo root = service.getRootInActiveWindow();
        if (root == null) {
            return;
        }
        // findAccessibilityNodeInfosByViewId matches only the fully qualified resource name, in
        // the form package:id/name.
        List<AccessibilityNodeInfo> nodes = root.findAccessibilityNodeInfosByViewId(viewId);
        if (nodes != null) {
            for (AccessibilityNodeInfo node : nodes) {
                // Every matching node is clicked, not just the first. For a node that does not
                // accept the click, performAction returns false and the result is ignored.
                node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
            }
        }
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Only TYPE_WINDOW_STATE_CHANGED marks a window coming to the front; every other event
        // type is dropped here.
        if (event == null || event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            return;
        }
        CharSequence packageName = event.getPackageName();
        CharSequence className = event.getClassName();
        // Both names are needed to build the ComponentName below.
        if (packageName == null || className == null) {
            return;
        }
        // The status bar and the edge panel come to the front over every app: they are counted
        // and left out.
        if ("com.android.systemui".contentEquals(packageName)) {
            FsAccessibility.countIgnoredSystemUiEvent();
            return;
        }
        if ("com.samsung.android.app.cocktailbarservice".contentEquals(packageName)) {
            FsAccessibility.countIgnoredEdgePanelEvent();
            return;
        }
        // The monitors' callbacks run synchronously inside this event handler, so slow work in
        // them delays later events.
        FsAccessibilityActivityMonitor.dispatchWindowChange(this,
                new ComponentName(packageName.toString(), className.toString()));
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Cleared before the superclass call, so the static helpers stop using a service that is
        // being unbound.
        instance = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }
}

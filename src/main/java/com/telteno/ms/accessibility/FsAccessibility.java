/*
 * Gives the rest of the app a static view of the accessibility service. isServiceEnabled reads the
 * system's list of enabled services, and launchSettingsAndRemember opens the system settings and
 * keeps the intent to return to in pendingStarter. Two counters collect the events that
 * FsAccessibilityService skipped: the service raises them through the package-private count
 * methods, and readers use the getters and reset methods. All counter access is synchronized on
 * the class, so an increment and a read or reset never interleave. The singleton object holds no
 * state of its own, because everything lives in static fields.
 */
package com.telteno.ms.accessibility;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * The app's accessibility service as the rest of the app sees it: whether the user has switched
 * it on, the way to its settings page, and the counters of the events it ignored since the last
 * heartbeat.
 */
public final class FsAccessibility {
    /**
     * Fully qualified name compared with each enabled component. If it stops matching the service
     * class's real name, isServiceEnabled never returns true.
     */
    private static final String SERVICE_CLASS = "com.telteno.ms.accessibility.FsAccessibilityService";
    private static FsAccessibility instance;
    /**
     * Changed only through the static synchronized methods below, and set back to 0 only by the
     * reset methods.
     */
    private static int ignoredSystemUiEventCount = 0;
    private static int ignoredEdgePanelEventCount = 0;

    /**
     * The screen to go back to once the user has switched the service on in the settings.
     */
    public static Intent pendingStarter = null;

    private FsAccessibility() {
    }

    /**
     * Creates the instance lazily. The method is synchronized on the class, so two first callers
     * on different threads get the same object.
     */
    public static synchronized FsAccessibility getInstance() {
        if (instance == null) {
            instance = new FsAccessibility();
        }
        return instance;
    }

    /**
     * Accessibility services exist on every Android version the app runs on.
     */
    public static boolean isAvailable() {
        return true;
    }

    /**
     * True when the app's service is in the list of accessibility services the user switched on.
     */
    public static boolean isServiceEnabled(Context context) {
        // The setting is a colon-separated list of flattened component names in the form
        // package/class. It is null or empty when no service is switched on.
        String enabled = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (TextUtils.isEmpty(enabled)) {
            return false;
        }
        for (String service : enabled.split(":")) {
            // unflattenFromString returns null for an entry without a slash, so such an entry is
            // skipped rather than causing a failure.
            ComponentName component = ComponentName.unflattenFromString(service);
            // Both parts must match. Another app's service with the same class name does not
            // count, and neither does another service of this app.
            if (component != null && context.getPackageName().equals(component.getPackageName())
                    && SERVICE_CLASS.equals(component.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the system's accessibility settings and remembers the screen to return to.
     */
    public static void launchSettingsAndRemember(Activity activity, Intent starter) {
        // Stored before the settings screen starts, so the value is already in place when the user
        // comes back.
        pendingStarter = starter;
        activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
    }

    /**
     * Starts an activity in a new task, so it also opens over other apps.
     */
    public static void launchActivity(Context context, Intent intent) {
        // Needed when the context is not an Activity, such as the service itself. The flag is
        // added to the caller's own intent object, so the caller sees the change too.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static synchronized int getIgnoredSystemUiEventCount() {
        return ignoredSystemUiEventCount;
    }

    public static synchronized int getIgnoredEdgePanelEventCount() {
        return ignoredEdgePanelEventCount;
    }

    /**
     * Counts an event of the system UI that the service left out.
     */
    static synchronized void countIgnoredSystemUiEvent() {
        ignoredSystemUiEventCount++;
    }

    /**
     * Counts an event of the edge panel service that the service left out.
     */
    static synchronized void countIgnoredEdgePanelEvent() {
        ignoredEdgePanelEventCount++;
    }

    public static synchronized void resetIgnoredSystemUiEventCount() {
        ignoredSystemUiEventCount = 0;
    }

    public static synchronized void resetIgnoredEdgePanelEventCount() {
        ignoredEdgePanelEventCount = 0;
    }
}

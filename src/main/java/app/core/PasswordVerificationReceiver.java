/*
 * Acts on the three password results for whichever kind of block the broadcast names. A broadcast
 * with the exploiter extra goes to the ActivityInterceptor kept by MonitorBinder, and one flagged
 * as an application block goes to its BackgroundAppKiller. Each handler is looked up and used
 * while owner.handlers is locked. Broadcasts with neither extra, or with an action other than
 * success, fail or system-UI cancel, change nothing.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * MonitorBinder's receiver of the password screen's result: success lets the blocked task or app
 * through, failure (or a cancel by the system UI) keeps it blocked.
 */
final class PasswordVerificationReceiver extends BroadcastReceiver {

    /**
     * The binder whose handlers map and context this receiver uses. It is set once in the
     * constructor.
     */
    private MonitorBinder owner;

    PasswordVerificationReceiver(MonitorBinder owner) {
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // The exploiter extra is checked first, so a broadcast that carries both extras is handled
        // as a blocked task only.
        if (intent.hasExtra("com.telteno.activitymonitor.extra.EXPLOITER_BEING_BLOCKED")) {
            // Holding the map's monitor keeps the lookup and the action that follows in one block
            // with respect to any other code that synchronizes on the same map.
            synchronized (this.owner.handlers) {
                // The handler stored under 1 is cast to ActivityInterceptor. When no handler is
                // stored, the broadcast does nothing.
                ActivityInterceptor m = (ActivityInterceptor)
                    this.owner.handlers.get(1);
                if (m != null) {
                    if ("telteno.CustomBroadcastIntent.password_verification_success".equals(action)) {
                        synchronized (m) {
                            // On success, the pending task is dropped under m's own lock, then
                            // snoozeTimer.snooze() is called outside that lock but still under the
                            // handlers lock.
                            if (m.pendingTask != null) {
                                m.pendingTask = null;
                            }
                        }
                        m.snoozeTimer.snooze();
                    } else if (
                        "telteno.CustomBroadcastIntent.password_verification_fail".equals(action)) {

                        m.dismissBlockedTask();
                    } else if (
                        "telteno.CustomBroadcastIntent.password_verification_cancel_by_system_ui"
                            .equals(action)) {

                        // A cancel by the system UI only sets settingsShown. The task is neither
                        // let through nor dismissed here.
                        m.settingsShown = true;
                    }
                }
            }
        } else if (intent.getBooleanExtra(
            "com.telteno.activitymonitor.extra.APPLICATION_BEING_BLOCKED", false)) {
            // Read before locking. When the name is missing, a success does nothing.
            String targetPackageName = intent.getStringExtra(
                "com.telteno.activitymonitor.extra.APPLICATION_BEING_BLOCKED_PACKAGE_NAME");
            synchronized (this.owner.handlers) {
                BackgroundAppKiller h = (BackgroundAppKiller)
                    this.owner.handlers.get(2);
                if (h != null) {
                    if ("telteno.CustomBroadcastIntent.password_verification_success".equals(action)) {
                        if (targetPackageName != null) {
                            Context appContext = this.owner.context;
                            // Start the pending launch
                            if (h.pendingLaunch != null
                                && h.pendingLaunch.intent != null
                                && h.pendingLaunch.packageName != null
                                && h.pendingLaunch.packageName.equals(targetPackageName)) {
                                // Starts only the launch recorded for the same package, so a
                                // success for any other package starts nothing.
                                try {
                                    appContext.startActivity(h.pendingLaunch.intent);
                                } catch (Exception e) {
                                    // The launch is dropped if the activity cannot be started
                                }
                            }
                        }
                    } else if (
                        "telteno.CustomBroadcastIntent.password_verification_fail".equals(action)) {
                        // For a blocked app, both failure and a system-UI cancel end in
                        // killAndGoHome. In the task case, a cancel only sets a flag.
                        h.killAndGoHome();
                    } else if (
                        "telteno.CustomBroadcastIntent.password_verification_cancel_by_system_ui"
                            .equals(action)) {
                        h.killAndGoHome();
                    }
                }
            }
        }
    }

}

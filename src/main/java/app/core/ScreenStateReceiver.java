/*
 * Reacts to screen and unlock broadcasts by asking each TaskInterceptor in the owner's handlers
 * map for a pending blocked task and handing the first one found to the owner's broadcastTaskInfo.
 * It reads the owner's keyguardManager and locks its handlers map, so it shares that state with
 * MonitorBinder.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telteno.activitymonitor.TaskInfo;

/**
 * MonitorBinder's receiver of screen on/off and user-present broadcasts: hands the first pending
 * blocked task of its handlers to the listeners again.
 */
final class ScreenStateReceiver extends BroadcastReceiver {

    private MonitorBinder owner;

    ScreenStateReceiver(MonitorBinder owner) {
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // True when the user has unlocked, or the screen came on with no keyguard restricting
        // input; a screen-off broadcast always gives false.
        final boolean relaunchEnabled =
            (action.equals(Intent.ACTION_USER_PRESENT) ||
                (action.equals(Intent.ACTION_SCREEN_ON) &&
                    !this.owner.keyguardManager.inKeyguardRestrictedInputMode()));

        synchronized (this.owner.handlers) {
            for (Integer key : this.owner.handlers.keySet()) {
                TaskInterceptor h =
                    this.owner.handlers.get(key);
                TaskInfo pendingTask = h.getPendingTask(
                    relaunchEnabled);
                if (pendingTask != null) {
                    this.owner.broadcastTaskInfo(h, pendingTask);
                    // Only one task is handed on per broadcast.
                    break;
                }
            }
        }
    }

}

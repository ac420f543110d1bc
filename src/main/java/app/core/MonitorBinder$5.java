package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telteno.activitymonitor.TaskInfo;

final class MonitorBinder$5 extends BroadcastReceiver {

    private MonitorBinder owner;

    MonitorBinder$5(MonitorBinder owner) {
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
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
                    break;
                }
            }
        }
    }

}

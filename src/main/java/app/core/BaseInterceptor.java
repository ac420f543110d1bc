package app.core;

import android.content.Context;

import com.telteno.activitymonitor.TaskInfo;
import com.telteno.ms.accessibility.FsAccessibilityService;

/**
 * Base for interceptors that dismiss tasks which are not allowed to run.
 */
public abstract class BaseInterceptor implements TaskInterceptor {

    /** Context to be used by an extending class instance. */
    protected final Context context;

    /** Constructs the interceptor with the given {@link #context} */
    public BaseInterceptor(final Context ctx) { this.context = ctx; }

    /** {@link TaskInterceptor} implementation */
    @Override public boolean enforce(final TaskInfo task) {
        // An allowed task is not enforced, so false is returned.
        if (isAllowed(task)) { return false; }

        // In multi-window mode, going home would not clear the split, so the blocked window is
        // backed out of instead.
        if (task.inMultiWindowMode) {
            task.baseActivity.getPackageName();
            FsAccessibilityService.goBack();
        } else if (SystemInfoHelper.hasPermission(context, task.topActivity.getPackageName(), "android.permission.SYSTEM_ALERT_WINDOW")) {
            task.baseActivity.getPackageName();
            // Marks the task so later handling knows home was pressed on its behalf.
            task.usedHomeButton = true;
            FsAccessibilityService.goHome();
        }

        return true;
    }

    /** {@link TaskInterceptor} implementation */
    @Override public TaskInfo getPendingTask(final boolean fsAccessibilityEnabled) { return null; }


    // -----------------------------------------------------------------------------------------------------------------

    /**
     * @param task task about to be launched
     * @return true if task can be allowed, false if task must be dismissed
     */
    protected abstract boolean isAllowed(final TaskInfo task);

}

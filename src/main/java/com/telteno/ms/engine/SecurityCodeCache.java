/*
 * Singleton lifecycle observer that tracks whether the app's activities are in the foreground, and
 * also holds shared flags for the security code screens. It counts started activities and keeps
 * per-class lists of weak references in three maps: started, paused, and paused while finishing.
 * Pause and stop callbacks move activities between these maps so a finishing activity is counted
 * down only once. isForeground is cleared when the count reaches zero outside a configuration
 * change, or when a paused activity stops while finishing.
 */
package com.telteno.ms.engine;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import android.support.v4.util.ArrayMap;

public class SecurityCodeCache implements Application.ActivityLifecycleCallbacks {

    public int startedActivityCount;
    /**
     * Keyed by the activity's simple class name; weak references let destroyed activities be
     * collected.
     */
    public final Map<String, List<WeakReference<Activity>>>
            pausedActivities = new ArrayMap<>(3);
    private final Map<String, List<WeakReference<Activity>>>
            finishingActivities = new ArrayMap<>(3);
    public final Map<String, List<WeakReference<Activity>>>
            startedActivities =  new ArrayMap<>(3);

    private static SecurityCodeCache instance;
    public boolean isForeground;
    // Security code state shared by the protected pages: code cached, entered correctly, asked for.
    public boolean cached;
    public boolean verified;
    public boolean askSecurityCode;

    /**
     * Created lazily on the first call.
     */
    public static SecurityCodeCache getInstance(){
        if(instance == null){
          instance = new SecurityCodeCache();
        }
        return instance;
    }

    private SecurityCodeCache(){
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivityCount++;
        addActivity(activity, startedActivities);

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Resuming clears any paused or finishing record for this activity.
        removeActivity(activity, pausedActivities);
        removeActivity(activity, finishingActivities);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        removeActivity(activity, pausedActivities);
        removeActivity(activity, finishingActivities);
        // A non-finishing pause is recorded in pausedActivities. A finishing one is counted down
        // here and recorded in finishingActivities, so onActivityStopped does not count it twice.
        if (!activity.isFinishing()) {
            addActivity(activity, pausedActivities);
        } else {
            startedActivityCount--;
            addActivity(activity, finishingActivities);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // If the pause already counted this activity down, the stop only clears that record.
        boolean pausedWhileFinishing = removeActivity(activity, finishingActivities);
        if (!pausedWhileFinishing) {
            startedActivityCount--;
            removeActivity(activity, startedActivities);
        }
        // A configuration change stops and restarts the activity, so it does not count as leaving
        // the foreground.
        if (startedActivityCount == 0 && !activity.isChangingConfigurations()) {
            isForeground = false;
        }

        boolean wasPaused = removeActivity(activity, pausedActivities);
        if (activity.isFinishing() && wasPaused) {
            isForeground = false;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // Do nothing
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Do nothing
    }

    private static void addActivity(Activity activity, Map<String, List<WeakReference<Activity>>> container) {
        String key = activity.getClass().getSimpleName();
        List<WeakReference<Activity>> activities = container.get(key);
        if (activities != null) {
            for (WeakReference<Activity> ref : activities) {
                // The same instance is already recorded, so no duplicate is added.
                if (ref.get() == activity) return;
            }
        } else {
            activities = new ArrayList<>(3);
        }
        activities.add(new WeakReference<Activity>(activity));
        // Put back so that a newly created list is stored.
        container.put(key, activities);
    }

    private static boolean removeActivity(Activity activity, Map<String, List<WeakReference<Activity>>> container) {
        boolean result = false;
        String key = activity.getClass().getSimpleName();
        List<WeakReference<Activity>> activities = container.get(key);
        if (activities != null) {
            // removes the given activity and any cleared references
            for (int i = 0; i < activities.size();) {
                WeakReference<Activity> ref = activities.get(i);
                Activity stored = ref.get();
                if (stored == activity) {
                    activities.remove(ref);
                    result = true;
                } else if (stored == null) {
                    activities.remove(ref);
                } else i++;
            }
            // Empty lists are dropped, so the map holds only class names that still have live
            // entries.
            if (activities.size() == 0) {
                container.remove(key);
            } else {
                container.put(key, activities);
            }
        }
        return result;
    }
}

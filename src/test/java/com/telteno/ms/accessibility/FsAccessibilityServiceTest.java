/*
 * Exercises the path from accessibility window events to tasks. Before each test
 * FsAccessibilityService is switched on in the secure settings, created and connected, and a fresh
 * FsAccessibilityActivityMonitor is made. Each test feeds TYPE_WINDOW_STATE_CHANGED events
 * straight to onAccessibilityEvent and collects the TaskInfo objects the monitor hands to its
 * InterceptionGate callback. The teardown stops the monitor before destroying the service, the
 * reverse of setup. The static helpers of FsAccessibility and FsAccessibilityService are checked
 * against the connected instance.
 */
package com.telteno.ms.accessibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import com.telteno.activitymonitor.TaskInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.InterceptionGate;

@RunWith(RobolectricTestRunner.class)
public class FsAccessibilityServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by collector in call order, so tasks.get(0) is the first task reported.
     */
    private final List<TaskInfo> tasks = new ArrayList<>();
    private final InterceptionGate.InterceptionCallback collector = new InterceptionGate.InterceptionCallback() {
        @Override
        public void onTaskReady(TaskInfo task) {
            tasks.add(task);
        }
    };
    /**
     * Both are rebuilt before every test, so each test starts with its own service and monitor.
     */
    private FsAccessibilityService service;
    private FsAccessibilityActivityMonitor monitor;

    @Before
    public void switchServiceOn() {
        // The user switches the service on in the accessibility settings; the system then binds it.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(context, FsAccessibilityService.class).flattenToString());
        // setupService only creates the service, so onServiceConnected is called by hand, as the
        // system does when it binds the service.
        service = Robolectric.setupService(FsAccessibilityService.class);
        service.onServiceConnected();
        monitor = new FsAccessibilityActivityMonitor(context);
    }

    @After
    public void stop() {
        monitor.stop();
        service.onDestroy();
    }

    private void bringToFront(String packageName, String className) {
        // Only the package and class name are set. The event is handed straight to the service on
        // the test thread, and the asserts read tasks without idling any looper.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(className);
        service.onAccessibilityEvent(event);
    }

    @Test
    public void appComingToTheFrontBecomesATaskOfThatApp() {
        // Checked first, so a failing switch-on shows here rather than as an empty task list.
        assertTrue(FsAccessibility.isServiceEnabled(context));
        assertTrue(monitor.setCallback(collector));
        assertTrue(monitor.isActive());

        bringToFront("com.example.game", "com.example.game.MainActivity");
        // The same window reported again is no new launch.
        bringToFront("com.example.game", "com.example.game.MainActivity");

        // Two identical events give one task, so the repeated front window is filtered out.
        assertEquals(1, tasks.size());
        assertEquals(new ComponentName("com.example.game", "com.example.game.MainActivity"), tasks.get(0).topActivity);
        // The base activity carries the same package as the reported window.
        assertEquals("com.example.game", tasks.get(0).baseActivity.getPackageName());
    }

    @Test
    public void systemUiIsCountedAndNotReported() {
        monitor.setCallback(collector);
        // The ignored count is kept by FsAccessibility beyond a single test, so it is reset here
        // to make the expected value exactly 1.
        FsAccessibility.resetIgnoredSystemUiEventCount();

        // An event from com.android.systemui is not turned into a task; it only adds one to the
        // ignored count.
        bringToFront("com.android.systemui", "android.widget.FrameLayout");

        assertTrue(tasks.isEmpty());
        assertEquals(1, FsAccessibility.getIgnoredSystemUiEventCount());
    }

    @Test
    public void stoppedMonitorReportsNothing() {
        monitor.setCallback(collector);
        // stop() returns true for the active monitor; the teardown's stop() then runs again on an
        // already stopped monitor.
        assertTrue(monitor.stop());
        assertFalse(monitor.isActive());

        bringToFront("com.example.game", "com.example.game.MainActivity");

        assertTrue(tasks.isEmpty());
    }

    @Test
    public void goHomeAndGoBackArePerformedByTheRunningService() {
        // Both are static calls that act through the connected service; the shadow records the
        // global actions in call order, home before back.
        FsAccessibilityService.goHome();
        FsAccessibilityService.goBack();

        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_HOME, AccessibilityService.GLOBAL_ACTION_BACK),
                shadowOf(service).getGlobalActionsPerformed());
    }
}

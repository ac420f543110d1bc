/*
 * Installs a fake launchable app in the shadow PackageManager and gives it the AllowWithTimeLimits
 * policy. It then clicks the app on the application list in time-limits mode, and checks that the
 * policy became AllowAlways and that AlwaysAllowedAppsActivity lists the app by its label. Both
 * screens load their lists on a background thread, so waitUntilGone polls their progress views
 * before any list is read. installLaunchable is public and static.
 */
package com.telteno.ms.ui.familyrules;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.ui.ParentalControlApplicationListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.core.AppControlSettings;
import app.core.ProtectionManager;

/**
 * A time-limited app switched to always allowed on the app list is listed on
 * AlwaysAllowedAppsActivity, and its policy is the one the time limiter lets through at once.
 */
@RunWith(RobolectricTestRunner.class)
public class AlwaysAllowedAppsTest {

    /**
     * The package name; installLaunchable derives the launcher activity name from it as
     * com.example.maps.Main.
     */
    private static final String MAPS = "com.example.maps";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void appAllowedOnTheListIsShownAsAlwaysAllowed() throws Exception {
        installLaunchable(MAPS, "Maps");
        // The same store the screens read and write, so policies set here are what the list shows.
        AppControlSettings rules = ProtectionManager.getInstance().getFeatureStore();
        rules.setPolicy(MAPS, AppControlSettings.AppPolicy.AllowWithTimeLimits);

        // The extra puts the list in time-limits mode, where a click on a time-limited app changes
        // its policy.
        Intent limits = new Intent(app, ParentalControlApplicationListActivity.class).putExtra("extra_is_set_time_limits_mode", true);
        ParentalControlApplicationListActivity list = Robolectric.buildActivity(ParentalControlApplicationListActivity.class, limits).setup().get();
        waitUntilGone(list, R.id.loadingView);
        ListView apps = list.findViewById(R.id.app_list);
        // Position getHeaderViewsCount() is the first app row after any headers, which is the only
        // app installed here.
        apps.performItemClick(null, apps.getHeaderViewsCount(), 0);

        // The policy is looked up with the package and the activity name that installLaunchable
        // registered.
        assertEquals(AppControlSettings.AppPolicy.AllowAlways, rules.getPolicy(MAPS, MAPS + ".Main"));
        AlwaysAllowedAppsActivity allowed = Robolectric.buildActivity(AlwaysAllowedAppsActivity.class).setup().get();
        waitUntilGone(allowed, R.id.always_allowed_progress);
        RecyclerView shown = allowed.findViewById(R.id.always_allowed_list);
        // measure(0, 0) is an UNSPECIFIED spec; measuring and laying out in 1000 by 1000 makes the
        // RecyclerView create its child rows so getChildAt(0) exists.
        shown.measure(0, 0);
        shown.layout(0, 0, 1000, 1000);
        assertEquals(1, shown.getAdapter().getItemCount());
        assertEquals("Maps", ((TextView) shown.getChildAt(0).findViewById(R.id.ApplicationListItemLabel)).getText().toString());
    }

    /**
     * Installs the package with a fixed label and registers a MAIN/LAUNCHER activity for it, so
     * queries for launchable apps return it.
     */
    public static void installLaunchable(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".Main";
        launcher.activityInfo.applicationInfo = info.applicationInfo;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
    }

    /** The lists load on a background thread. */
    private static void waitUntilGone(Activity screen, int progress) throws InterruptedException {
        // At most 100 passes of 50 ms, so about five seconds, idling the main looper so the
        // loader's posted results reach the views.
        for (int i = 0; i < 100 && screen.findViewById(progress).getVisibility() != View.GONE; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Fails if the progress view is still visible after the last pass.
        assertEquals(View.GONE, screen.findViewById(progress).getVisibility());
    }
}

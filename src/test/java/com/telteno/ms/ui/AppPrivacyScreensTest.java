/*
 * Verifies the App privacy flow with three packages installed into the shadow package manager
 * before each test, requesting zero, one and three permissions. The test first counts the apps per
 * rating through AppPrivacyContentProvider. It then opens AppPrivacyRatingActivity on rating group
 * 3 and waits for its asynchronously loaded groups. Finally it taps the first app and builds
 * AppPrivacyDetailsActivity from the intent that tap started, checking the app's name and
 * permission categories.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.applicationprivacy.AppPrivacyContentProviderContract;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The App privacy page: three installed apps with different permissions are rated by
 * AppPrivacyContentProvider, listed by rating, and the details screen of one shows its permissions.
 */
@RunWith(RobolectricTestRunner.class)
public class AppPrivacyScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, so the three packages are installed for every test in the class.
     */
    @Before
    public void installApps() {
        install("com.example.notes", "Notes");
        install("com.example.maps", "Maps", "android.permission.ACCESS_FINE_LOCATION");
        install("com.example.messenger", "Messenger", "android.permission.READ_SMS",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.CAMERA");
    }

    /**
     * Builds a minimal PackageInfo. nonLocalizedLabel lets the package manager return the label
     * without resources, and a call with no permissions passes an empty array, not null.
     */
    private void install(String packageName, String label, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void appsAreListedByRatingAndDetailsShowPermissions() throws Exception {
        // One app per rating 0, 1 and 3, counted by the provider the page queries.
        Cursor ratings = app.getContentResolver().query(AppPrivacyContentProviderContract.Ratings.ratingsUri,
                AppPrivacyContentProviderContract.Ratings.ratingColumns, null, null, null);
        // The array is indexed by the rating in column 0 and holds the count from column 1. Its
        // size of 4 covers ratings 0 to 3; a larger rating would throw
        // ArrayIndexOutOfBoundsException.
        int[] counts = new int[4];
        while (ratings.moveToNext()) {
            counts[ratings.getInt(0)] = ratings.getInt(1);
        }
        ratings.close();
        // Rating 0 is only checked to be at least one, so other packages counted at that rating do
        // not break the test.
        assertTrue(counts[0] >= 1);
        assertEquals(1, counts[1]);
        assertEquals(1, counts[3]);

        // The rating list as the page opens it for "many privacy issues".
        Intent intent = new Intent(app, AppPrivacyRatingActivity.class).putExtra("extra_rating_group_to_open", 3);
        AppPrivacyRatingActivity list = Robolectric.buildActivity(AppPrivacyRatingActivity.class, intent).setup().get();
        // The adapter fills in later, so its group count is awaited rather than read at once.
        final ExpandableListView groups = (ExpandableListView) list.findViewById(R.id.privacy_settings_list);
        // The list is filled from an AsyncQueryHandler, whose query runs on its own thread.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return groups.getExpandableListAdapter().getGroupCount() == 4;
            }
        });
        // getChild returns a cursor positioned on the row. The first child of the first group is
        // the messenger, the only app rated 3.
        Cursor many = (Cursor) groups.getExpandableListAdapter().getChild(0, 0);
        assertEquals("com.example.messenger", many.getString(many.getColumnIndex("column_package_name")));

        // Tapping the app (the row under its open group) opens its details with its permission
        // categories.
        groups.expandGroup(0);
        // With group 0 expanded, flat position 0 is its header and position 1 its first child, the
        // messenger's row.
        groups.performItemClick(null, 1, 0);
        // Takes the intent the click started, so the details screen is built with exactly the
        // extras the list supplied.
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(AppPrivacyDetailsActivity.class.getName(), details.getComponent().getClassName());
        AppPrivacyDetailsActivity screen = Robolectric.buildActivity(AppPrivacyDetailsActivity.class, details).setup().get();
        final ExpandableListView categories = (ExpandableListView) screen.findViewById(R.id.privacyList);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Three category groups are expected for the messenger's permissions.
                return categories.getExpandableListAdapter().getGroupCount() == 3;
            }
        });
        assertEquals("Messenger", ((TextView) screen.findViewById(R.id.applicationName)).getText().toString());
        Cursor location = (Cursor) categories.getExpandableListAdapter().getChild(1, 0);
        // startsWith is used because the category name may carry more text after the permission
        // name.
        assertTrue(location.getString(location.getColumnIndex("column_rating_name")).startsWith("ACCESS_COARSE_LOCATION"));
    }

    /**
     * Polls every 20 ms for up to 5 seconds, running main-looper work each round so query results
     * posted back are delivered. The final assert re-evaluates the condition, so a timeout fails
     * instead of passing silently.
     */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.call());
    }
}

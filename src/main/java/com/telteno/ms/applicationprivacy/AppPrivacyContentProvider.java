/*
 * Serves read-only, in-memory cursors about installed applications' privacy ratings under the five
 * URI shapes registered in uriMatcher. query lazily fills ratingQueryResult from
 * ApplicationPrivacyContentProviderUtility and keeps it until the package receiver sets
 * resultsStale; the next query then reloads it. A details/<package> query stores
 * appPermissionsResult, and a later permissions/<category> query reads from that field, so
 * category lists follow the most recent details request. Non-null cursors are tied to their URI so
 * the receiver's notifyChange calls prompt observers to re-query.
 */
package com.telteno.ms.applicationprivacy;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.telteno.ms.applicationprivacy.AppPrivacyContentProviderContract.Ratings;
import com.telteno.ms.applicationprivacy.ApplicationPrivacyContentProviderUtility.AppPermissionsResult;
import com.telteno.ms.applicationprivacy.ApplicationPrivacyContentProviderUtility.AppRatingResult;
import com.telteno.ms.applicationprivacy.ApplicationPrivacyContentProviderUtility.RatingQueryResult;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppPrivacyContentProvider extends ContentProvider {

    /**
     * Set by the receiver and cleared by query, both under cacheLock; volatile keeps the flag
     * visible across threads.
     */
    private volatile boolean resultsStale = false;
    private final Object cacheLock = new Object();
    private OnPackagesModifiedReceiver packageChangeReceiver;
    /**
     * Null before the first query and after a stale reset; every URI case reads from it.
     */
    private RatingQueryResult ratingQueryResult;
    /**
     * Written only by a DETAILS query and read by buildRatingCategory. It holds the last package
     * looked up, or null if that package was not found.
     */
    private AppPermissionsResult appPermissionsResult;
    final class OnPackagesModifiedReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The cache is marked before any early return, so even an intent without a package
            // name forces the next query to reload.
            synchronized (cacheLock) {
                resultsStale = true;
            }
            // For package: URIs the scheme-specific part is the package name.
            String packageName = intent.getData().getSchemeSpecificPart();
            if (packageName == null) {
                return;
            }

            // Removals skip the lookup because the package is gone. For added or changed packages
            // queryRatings runs for that one package, but its return value is not kept here, so
            // cached data changes only on the next query.
            if (!Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                ApplicationPrivacyContentProviderUtility.queryRatings(packageName);
            }

            // Both ratings and all are notified because both show per-rating counts.
            getContext().getContentResolver()
                    .notifyChange(AppPrivacyContentProviderContract.Ratings.allUri, null);
            getContext().getContentResolver()
                    .notifyChange(AppPrivacyContentProviderContract.Ratings.ratingsUri, null);

        }
    }
    private static final String AUTHORITY = "com.telteno.ms.cyberior.ms.applicationprivacy.applicationprivacyprovider";

    private static final int RATINGS = 1;
    private static final int ALL = 2;
    private static final int ALL_ID = 3;
    private static final int DETAILS = 4;
    private static final int PERMISSIONS = 5;

    private static final UriMatcher uriMatcher;
    static{
        // "#" matches one numeric segment and "*" one segment of any text, so all/2 maps to ALL_ID
        // and details/<package> maps to DETAILS.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "ratings", RATINGS);
        uriMatcher.addURI(AUTHORITY, "all", ALL);
        uriMatcher.addURI(AUTHORITY, "all/#", ALL_ID);
        uriMatcher.addURI(AUTHORITY, "details/*", DETAILS);
        uriMatcher.addURI(AUTHORITY, "permissions/*", PERMISSIONS);
    }

    @Override
    public boolean onCreate() {
        packageChangeReceiver = new OnPackagesModifiedReceiver();
        IntentFilter packageIntentFilter = new IntentFilter();
        packageIntentFilter.addDataScheme("package");

        packageIntentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageIntentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        packageIntentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // The "package" data scheme is required: package broadcasts carry package: data, and a
        // filter without a scheme would not match them.
        getContext().registerReceiver(packageChangeReceiver, packageIntentFilter);

        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Unmatched URIs fall through to null.
        switch(uriMatcher.match(uri)){
            case RATINGS:
                return "vnd.android.cursor.ratings/com.telteno.ms.applicationprivacy.ratings";
            case ALL:
                return "vnd.android.cursor.dir/com.telteno.ms.applicationprivacy";
            case ALL_ID:
                return "vnd.android.cursor.group/com.telteno.ms.applicationprivacy";
            case DETAILS:
                return "vnd.android.cursor.item.group/com.telteno.ms.applicationprivacy";
            case PERMISSIONS:
                return "vnd.android.cursor.item.permissions/com.telteno.ms.applicationprivacy";
        }
        return null;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // Writes are not supported: insert returns null, and delete and update report zero rows.
        return null;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Will call query only if result is needed. Caches all ratings between the queries.
        synchronized (cacheLock) {
            // The flag is tested and reset under the same lock the receiver uses, so a change
            // arriving after this block sets it again and is picked up by the next query.
            if (resultsStale) {
                resultsStale = false;
                ratingQueryResult = null;
            }
        }
        // This runs outside the lock, and a reload performs the full package scan on the calling
        // thread.
        if (ratingQueryResult == null) {
            ratingQueryResult = ApplicationPrivacyContentProviderUtility.queryAllRatings();
        }

        Cursor c = null;
        List<String> segments = uri.getPathSegments();
        String id;
        switch (uriMatcher.match(uri)) {
            case RATINGS:
                MatrixCursor matrixCursor;
                // Each row holds _ID equal to the rating (0 to 3) and the count of apps with that
                // rating, read straight from the four-slot countsByRating.
                c = matrixCursor = new MatrixCursor(Ratings.ratingColumns);
                matrixCursor.addRow(new Integer[] { 0, this.ratingQueryResult.countsByRating[0] } );
                matrixCursor.addRow(new Integer[] { 1, this.ratingQueryResult.countsByRating[1] } );
                matrixCursor.addRow(new Integer[] { 2, this.ratingQueryResult.countsByRating[2] } );
                matrixCursor.addRow(new Integer[] { 3, this.ratingQueryResult.countsByRating[3] } );
                break;
            case ALL:
                matrixCursor = new MatrixCursor(Ratings.ratingColumnsWithText);
                c = matrixCursor;
                Resources resources = MobileSecurityApplication.getAppContext().getResources();
                // One row per rating, highest rating first, with the number of applications
                matrixCursor.addRow(new Object[] { 0, 3, resources.getString(2131689560, this.ratingQueryResult.countsByRating[3]) });
                matrixCursor.addRow(new Object[] { 1, 2, resources.getString(2131689564, this.ratingQueryResult.countsByRating[2]) });
                matrixCursor.addRow(new Object[] { 2, 1, resources.getString(2131689562, this.ratingQueryResult.countsByRating[1]) });
                matrixCursor.addRow(new Object[] { 3, 0, resources.getString(2131689565, this.ratingQueryResult.countsByRating[0]) });
                break;
            case ALL_ID:
                assert segments.size() == 2;
                id = segments.get(1);
                // The numeric segment is the rating, so all/2 yields the apps rated 2 as built by
                // buildAppListByRating.
                int ratingKey = Integer.parseInt(id);
                c = buildAppListByRating(ratingKey);
                break;
            case DETAILS:
                assert segments.size() == 2;
                id = segments.get(1);
                // Stored in the field so a following PERMISSIONS query can list this package's
                // permissions; a null result for an unknown package leaves c null.
                this.appPermissionsResult = ApplicationPrivacyContentProviderUtility.getAppPermissions(id);
                if (this.appPermissionsResult == null) {
                    break;
                }
                c = matrixCursor = new MatrixCursor(Ratings.ratingTypeColumns);
                // Only non-empty categories get a row, and row numbers stay consecutive: an app
                // with only location and other permissions gets rows 0 and 1. The category keys
                // are the same strings buildRatingCategory accepts.
                int row = 0;
                resources = MobileSecurityApplication.getAppContext().getResources();
                if (this.appPermissionsResult.messagePermissions.size() > 0) {
                    matrixCursor.addRow(new Object[] { row++, "rating_cat_reads_messages",
                            resources.getText(2131689557) });
                }
                if (this.appPermissionsResult.locationPermissions.size() > 0) {
                    matrixCursor.addRow(new Object[] { row++, "rating_cat_knows_location",
                            resources.getText(2131689554) });
                }
                if (this.appPermissionsResult.audioAndCameraPermissions.size() > 0) {
                    matrixCursor.addRow(new Object[] { row++, "rating_cat_sees_and_listens",
                            resources.getText(2131689558) });
                }
                if (this.appPermissionsResult.otherPermissions.size() > 0) {
                    matrixCursor.addRow(new Object[] { row++, "rating_other",
                            resources.getText(2131689555) });
                }
                break;
            case PERMISSIONS:
                assert segments.size() == 2;
                id = segments.get(1);
                // The segment is a category key, and the permissions come from the last DETAILS
                // query, not from this URI.
                c = buildRatingCategory(id);
                break;
        }

        if (c != null) {
            // Tying the cursor to the requested URI lets notifyChange on that URI reach it; an
            // unmatched URI returns null.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }

    /*****
     * Utilities
     *****/
    private Cursor buildAppListByRating(int keyRating) {
        // Scans the whole cached set on each call; HashSet order is unspecified, so the list is
        // sorted below.
        List<AppRatingResult> appRatingList = new ArrayList<AppRatingResult>();
        for (AppRatingResult result : this.ratingQueryResult.results) {
            if (result.rating == keyRating) {
                appRatingList.add(result);
            }
        }

        Collections.sort(appRatingList, new Comparator<AppRatingResult>() {
            @SuppressLint("DefaultLocale")
            @Override
            public int compare(AppRatingResult first, AppRatingResult second) {
                // Names are compared lower-cased in the default locale, so "apple" sorts before
                // "Zebra".
                return first.appName.toLowerCase().compareTo(second.appName.toLowerCase());
            }
        });

        MatrixCursor matrixCursor = new MatrixCursor(Ratings.appListColumns);
        for (AppRatingResult result : appRatingList) {
            // The package-name hash fills the _ID column, followed by package name, label, rating
            // and permission count, in appListColumns order.
            matrixCursor.addRow(new Object[] { result.packageNameHash, result.packageName, result.appName, result.rating,
                    result.permissionCount });
        }

        return matrixCursor;
    }

    private Cursor buildRatingCategory(String ratingType) {
        MatrixCursor c = null;
        int row = 0;
        List<String> permissions = null;

        // Without a prior DETAILS query there is nothing to list, so null is returned.
        if (this.appPermissionsResult == null) {
            return null;
        }

        c = new MatrixCursor(Ratings.ratingDetailColumns);
        // An unrecognised category leaves permissions null and yields an empty cursor that still
        // has the detail columns.
        if (ratingType.equals("rating_cat_reads_messages")) {
            permissions = this.appPermissionsResult.messagePermissions;
        } else if (ratingType.equals("rating_cat_knows_location")) {
            permissions = this.appPermissionsResult.locationPermissions;
        } else if (ratingType.equals("rating_cat_sees_and_listens")) {
            permissions = this.appPermissionsResult.audioAndCameraPermissions;
        } else if (ratingType.equals("rating_other")) {
            permissions = this.appPermissionsResult.otherPermissions;
        }

        if (permissions != null) {
            PackageManager pm = getContext().getPackageManager();
            for (String p : permissions) {
                String[] data = describePermission(pm, p);
                // Each row holds the row number, the category key, and the display name and
                // description from describePermission.
                c.addRow(new Object[] { row++, ratingType, data[0], data[1] });
            }
        }

        return c;
    }

    private String[] describePermission(PackageManager pm, String permissionName) {
        String label = null;
        String description = null;

        try {
            // Any failure leaves a value unset. An unknown name throws NameNotFoundException. A
            // permission without a description makes loadDescription return null, so toString
            // throws after label has already been set.
            PermissionInfo info = pm.getPermissionInfo(permissionName, 0);
            label = info.loadLabel(pm).toString();
            description = info.loadDescription(pm).toString();
        } catch (Exception e) {
            // Unknown permission or no description; handled below
        }

        // If the permission didn't have a description, we'll write a
        // placeholder for our app.
        if (description == null) {
            getContext();
            description = "No permission details available.";
        }

        // For display, we cut the "android.permission." portion from the
        // permission name.
        if (permissionName.startsWith("android.permission.")) {
            // "android.permission." is 19 characters long, so "android.permission.CAMERA" becomes
            // "CAMERA".
            permissionName = permissionName.substring(19);
        }

        // If we have a permission label that differs from the permission name,
        // we show it in the format "permission name - permission label"
        if (label != null && label.length() > 0 && !label.equalsIgnoreCase(permissionName)) {
            // For example, a label "camera" equals "CAMERA" ignoring case and is dropped, while a
            // different label gives "CAMERA - <label>".
            permissionName = permissionName + " - " + label;
        }

        return new String[] { permissionName, description };
    }
}

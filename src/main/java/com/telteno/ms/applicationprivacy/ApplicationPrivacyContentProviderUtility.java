/*
 * Rates installed third-party packages by the sensitive permissions they request, and supplies the
 * data the privacy provider turns into cursors. classifyPermissions sorts each requested
 * permission into the message, location or audio-and-camera set, or else into other, and reports
 * which groups were hit. queryRatings turns that into a rating from 0 to 3, the number of
 * sensitive groups hit, and tallies apps per rating in a four-slot array indexed by rating.
 * getAppPermissions reuses the same classification to return the permission names in each group
 * for one package.
 */
package com.telteno.ms.applicationprivacy;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.tracking.TrackingHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ApplicationPrivacyContentProviderUtility {
    /**
     * Same literal as the provider's AUTHORITY; the contract builds its URIs from this copy.
     */
    static final String AUTHORITY = "com.telteno.ms.cyberior.ms.applicationprivacy.applicationprivacyprovider";

    /**
     * A permission in more than one set would count only toward the first one checked in
     * classifyPermissions, in the order messages, location, then audio and camera.
     */
    private static Set<String> smsPermissions = new HashSet<String>(
            Arrays.asList(
                    "android.permission.READ_SMS",
                    "android.permission.RECEIVE_SMS",
                    "android.permission.RECEIVE_MMS",
                    "android.permission.READ_SOCIAL_STREAM"
            )
    );

    private static Set<String> locationPermissionSet = new HashSet<String>(
            Arrays.asList(
                    "android.permission.ACCESS_COARSE_LOCATION",
                    "android.permission.ACCESS_FINE_LOCATION",
                    "android.permission.ACCESS_LOCATION_EXTRA_COMMANDS"
            )
    );

    private static Set<String> audioAndCameraPermissionSet = new HashSet<String>(
            Arrays.asList(
                    "android.permission.RECORD_AUDIO",
                    "android.permission.CAMERA"
            )
    );

    private ApplicationPrivacyContentProviderUtility() {

    }

    static RatingQueryResult queryAllRatings() {
        // A null filter means every eligible package is rated.
        return queryRatings(null);
    }

    static RatingQueryResult queryRatings(String packageNameFilter) {

        final String myPackage = MobileSecurityApplication.getAppContext()
                .getPackageName();
        final PackageManager pm = MobileSecurityApplication.getAppContext()
                .getPackageManager();
        List<PackageInfo> applicationPackages = pm
                .getInstalledPackages(PackageManager.GET_PERMISSIONS);
        Set<AppRatingResult> results = new HashSet<AppRatingResult>();
        int[] countsByRating = { 0, 0, 0, 0 };
        for (PackageInfo packageInfo : applicationPackages) {
            // System packages, updated system packages and this app itself are skipped, as is any
            // package other than the filter when one is given.
            final boolean notApplicationPackage = (packageInfo.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0
                    || packageInfo.packageName.equals(myPackage)
                    || packageNameFilter != null
                            && !packageInfo.packageName.equals(packageNameFilter);
            if (notApplicationPackage) {
                continue;
            }

            ApplicationRatingResult calc = classifyPermissions(packageInfo,
                    null, null, null, null);
            // Each sensitive group adds one: an app requesting READ_SMS and CAMERA rates 2, and
            // one requesting neither rates 0. The maximum is 3, which keeps the countsByRating
            // index in range.
            int appRating = (calc.readsMessages ? 1 : 0);
            appRating += (calc.knowsLocation ? 1 : 0);
            appRating += (calc.seesAndListens ? 1 : 0);
            String applicationName = pm.getApplicationLabel(
                    packageInfo.applicationInfo).toString();
            String packageName = packageInfo.packageName;

            // Reports each rated package and its rating to the tracking helper with the fixed code
            // 33.
            TrackingHelper.getInstance().track(33, packageName, appRating);

            countsByRating[appRating]++;
            AppRatingResult appRatingResult = new AppRatingResult(
                    packageName.hashCode(), packageName, applicationName,
                    appRating, calc.requestedPermissionCount);

            // AppRatingResult equality is by package name, so the set keeps one entry per package.
            results.add(appRatingResult);
            if (packageNameFilter != null) {
                // With a filter at most one package can match, so the loop stops after rating it.
                break;
            }
        }
        return new RatingQueryResult(results, countsByRating);
    }

    /**
     * Returns null when the package is not installed, after printing the stack trace; the provider
     * then produces no DETAILS cursor.
     */
    static AppPermissionsResult getAppPermissions(String packageName) {

        AppPermissionsResult permissionsResult = null;
        final Context context = MobileSecurityApplication.getAppContext();
        final PackageManager pm = context
                .getPackageManager();

        try {
            PackageInfo pkgInfo = pm
                    .getPackageInfo(packageName,
                            PackageManager.GET_PERMISSIONS);
            List<String> messagePermissions = new ArrayList<String>();
            List<String> locationPermissions = new ArrayList<String>();
            List<String> audioAndCameraPermissions = new ArrayList<String>();
            List<String> otherPermissions = new ArrayList<String>();

            // The returned flags are not needed here; the four lists are filled in place.
            classifyPermissions(pkgInfo, messagePermissions,
                    locationPermissions, audioAndCameraPermissions,
                    otherPermissions);
            permissionsResult = new AppPermissionsResult(messagePermissions,
                    locationPermissions, audioAndCameraPermissions,
                    otherPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return permissionsResult;
    }

    /**
     * Per-package summary for queryRatings: which sensitive groups were hit and how many
     * permissions were requested.
     */
    static class ApplicationRatingResult {
        boolean readsMessages;
        boolean knowsLocation;
        boolean seesAndListens;
        int requestedPermissionCount;

        public ApplicationRatingResult(boolean readsMessages, boolean knowsLocation, boolean seesAndListens,
                int requestedPermissionCount) {
            this.readsMessages = false;
            this.knowsLocation = false;
            this.seesAndListens = false;

            this.readsMessages = readsMessages;
            this.knowsLocation = knowsLocation;
            this.seesAndListens = seesAndListens;
            this.requestedPermissionCount = requestedPermissionCount;
        }
    }

    /**
     * One rated package, as listed in the provider's ALL_ID cursor.
     */
    static class AppRatingResult {
        int packageNameHash;
        String packageName;
        String appName;
        int rating;
        int permissionCount;

        AppRatingResult(int pkgNameHash, String packageName, String appName,
                int rating, int permissionCount) {
            this.packageName = packageName;
            this.appName = appName;
            this.rating = rating;
            this.packageNameHash = pkgNameHash;
            this.permissionCount = permissionCount;
        }

        @Override
        public int hashCode() {
            // Returns the stored hash, which queryRatings sets to packageName.hashCode(), so equal
            // package names give equal hashes, as equals requires.
            return this.packageNameHash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            AppRatingResult other = (AppRatingResult) obj;
            if (this.packageName == null) {
                if (other.packageName != null)
                    return false;
            } else if (!this.packageName.equals(other.packageName))
                return false;
            return true;
        }
    }

    static class RatingQueryResult {

        Set<AppRatingResult> results;
        /**
         * Four slots indexed by rating 0 to 3, each holding how many packages got that rating.
         */
        final int[] countsByRating;


        public RatingQueryResult(Set<AppRatingResult> results,
                int[] countsByRating) {
            super();
            this.results = results;
            this.countsByRating = countsByRating;
        }
    }

    static class AppPermissionsResult {
        List<String> messagePermissions;
        List<String> locationPermissions;
        List<String> audioAndCameraPermissions;
        List<String> otherPermissions;


        public AppPermissionsResult(List<String> messagePermissions,
                List<String> locationPermissions,
                List<String> audioAndCameraPermissions,
                List<String> otherPermissions) {
           
            this.messagePermissions = messagePermissions;
            this.locationPermissions = locationPermissions;
            this.audioAndCameraPermissions = audioAndCameraPermissions;
            this.otherPermissions = otherPermissions;
        }

    }

    private static ApplicationRatingResult classifyPermissions(
            PackageInfo packageInfo,
            List<String> messagePermissions,
            List<String> locationPermissions,
            List<String> audioAndCameraPermissions,
            List<String> otherPermissions) {
        int requestedPermissionCount = 0;
        boolean readsMessages = false;
        boolean knowsLocation = false;
        boolean seesAndListens = false;
        // A package that requests no permissions yields a count of 0 and all flags false.
        if (packageInfo.requestedPermissions != null) {
            List<String> permissions = Arrays
                    .asList(packageInfo.requestedPermissions);
            // Counts every requested entry, including those that fall into the other group.
            requestedPermissionCount = permissions.size();
            for (String p : permissions) {
                // Each permission lands in the first group that contains it. Null lists are
                // skipped, so queryRatings can pass nulls and get only the flags and count.
                if (smsPermissions.contains(p)) {
                    readsMessages = true;
                    if(messagePermissions!=null){
                        messagePermissions.add(p);
                    }
                } else if (locationPermissionSet.contains(p)) {
                    knowsLocation = true;
                    if(locationPermissions!=null){
                        locationPermissions.add(p);
                    }
                } else if (audioAndCameraPermissionSet.contains(p)) {
                    seesAndListens = true;
                    if(audioAndCameraPermissions!=null){
                        audioAndCameraPermissions.add(p);
                    }
                } else {
                    if(otherPermissions!=null){
                        otherPermissions.add(p);
                    }
                }
            }
        }
        return new ApplicationRatingResult(readsMessages, knowsLocation,
                seesAndListens, requestedPermissionCount);
    }
}

/*
 * Wraps package lookups, store-page launching, browser detection and an uninstall flow.
 * uninstallPackage stores an optional weak callback keyed by package name and starts
 * UninstallHelperActivity, which shows the system uninstall dialog and reports its result code to
 * that callback when destroyed. Two shared volatile flags steer the flow: uninstallPending, set
 * before this app uninstalls itself, selects a path that first removes the device admin, while
 * uninstallInProgress marks the ordinary path. The activity clears both flags in onDestroy.
 */
package com.telteno.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.telteno.ms.ui.UiHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.DeviceAdminHelper;
import app.core.DeviceInfo;
import app.core.ProtectionFeature;
import app.core.ProtectionManager;

public final class PackageUtility {
    /**
     * Callbacks are held weakly, so a collected callback is silently skipped; a second request for
     * the same package replaces the earlier entry.
     */
    private static Map<String, WeakReference<UninstallCallback>> pendingUninstallCallbacks = Collections.synchronizedMap(new HashMap(3));
    private static volatile boolean uninstallInProgress;
    private static volatile boolean uninstallPending;

    public interface UninstallCallback {
        void onUninstallResult(int i);
    }

    public static class UninstallHelperActivity extends Activity {
        private String packageToUninstall;
        private volatile boolean deviceAdminActive;
        private int uninstallResultCode;
        /**
         * These three request codes let onActivityResult tell apart the plain uninstall, the
         * uninstall after admin removal, and the admin reactivation request.
         */
        private final int requestCodeReactivateAdmin;
        private final int requestCodeUninstallResult;
        private final int requestCodeUninstallWithAdmin;
        private String uriScheme;

        public UninstallHelperActivity() {
            this.uriScheme = "package";
            this.requestCodeReactivateAdmin = 34001;
            this.requestCodeUninstallResult = 34002;
            this.requestCodeUninstallWithAdmin = 34003;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            this.packageToUninstall = null;
            super.onCreate(savedInstanceState);
            Intent receivedIntent = getIntent();
            UiHelper.lockOrientation(this);
            // Only DELETE intents, as built by uninstallPackage, are handled; anything else closes
            // the activity at once.
            if (receivedIntent == null || !receivedIntent.getAction().equals("android.intent.action.DELETE")) {
                finish();
                return;
            }
            Uri packageUri = Uri.fromParts("package", receivedIntent.getStringExtra("package.name"), null);
            Intent uninstallIntent = new Intent("android.intent.action.UNINSTALL_PACKAGE");
            uninstallIntent.setData(packageUri);
            uninstallIntent.addFlags(1084751872);
            // Asks the system uninstaller to return a result code, which onActivityResult stores
            // for the callback.
            uninstallIntent.putExtra("android.intent.extra.RETURN_RESULT", true);
            // When this app uninstalls itself, an active device admin is removed first, since
            // Android will not uninstall a package with an active admin; whether it was active is
            // kept so it can be requested again afterwards.
            if (PackageUtility.uninstallPending) {
                this.deviceAdminActive = DeviceAdminHelper.getInstance().isAdminEnabled();
                if (this.deviceAdminActive) {
                    DeviceAdminHelper adminHelper = DeviceAdminHelper.getInstance();
                    try {
                        adminHelper.devicePolicyManager.removeActiveAdmin(adminHelper.adminComponent);
                    } catch (SecurityException e) {
                    }
                }
                startActivityForResult(uninstallIntent, this.requestCodeUninstallWithAdmin);
            } else {
                PackageUtility.uninstallInProgress = true;
                // Only this path records the package name, so only it delivers a result to a
                // registered callback in onDestroy.
                this.packageToUninstall = receivedIntent.getStringExtra("package.name");
                startActivityForResult(uninstallIntent, this.requestCodeUninstallResult);
            }
            // Clears the stored intent so later getIntent calls on this instance return null.
            setIntent(null);
        }

        @Override
        protected void onDestroy() {
            PackageUtility.uninstallInProgress = false;
            PackageUtility.uninstallPending = false;
            // Delivers the stored result code, which stays 0 if no uninstall result arrived, and
            // removes the entry so each callback fires at most once.
            if (!TextUtils.isEmpty(this.packageToUninstall)) {
                synchronized (PackageUtility.pendingUninstallCallbacks) {
                    WeakReference<UninstallCallback> uninstallCallbackReference = (WeakReference) PackageUtility.pendingUninstallCallbacks.remove(this.packageToUninstall);
                    if (uninstallCallbackReference != null) {
                        UninstallCallback uninstallCallback = (UninstallCallback) uninstallCallbackReference.get();
                        if (uninstallCallback != null) {
                            uninstallCallback.onUninstallResult(this.uninstallResultCode);
                        }
                    }
                }
            }
            super.onDestroy();
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            Object[] logArgs = {requestCode, resultCode};
            super.onActivityResult(requestCode, resultCode, data);
            // A result of 0 from the admin reactivation screen turns parental control off.
            if (requestCode == this.requestCodeReactivateAdmin && resultCode == 0) {
                ProtectionManager.getInstance().postFeatureChange(ProtectionFeature.PARENTAL_CONTROL.ordinal(), false);
            } else if (requestCode == this.requestCodeUninstallResult) {
                this.uninstallResultCode = resultCode;
            } else if (requestCode == this.requestCodeUninstallWithAdmin && this.deviceAdminActive) {
                this.deviceAdminActive = false;
                if (!DeviceAdminHelper.getInstance().isAdminEnabled()) {
                    DeviceAdminHelper.getInstance().requestAdminActivation(this, this.requestCodeReactivateAdmin, false, 2);
                    return;
                }
            }
            finish();
        }
    }

    public static void markUninstallPending() {
        uninstallPending = true;
    }

    public static boolean isUninstallPending() {
        return uninstallPending;
    }

    public static boolean isUninstallInProgress() {
        return uninstallInProgress;
    }

    /**
     * Returns null if the package is unknown or its icon cannot be loaded.
     */
    public static Drawable getAppIcon(Context context, String packageName) {
        Drawable icon = null;
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationIcon(packageName);
        } catch (Exception e) {
            return icon;
        }
    }

    public static String getAppVersionName(Context context) {
        String versionName = "";
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return versionName;
        }
    }

    /**
     * Returns -1, as getAppVersionName returns an empty string, when the own package cannot be
     * found.
     */
    public static int getAppVersionCode(Context context) {
        int versionCode = -1;
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return versionCode;
        }
    }

    public static void openStorePage(Context context) {
        // Opens this app's store page with no referrer.
        openStorePageWithTracking(context, context.getPackageName(), null, null, null, null, null);
    }

    /**
     * Each non-null argument adds one utm_ query parameter to an empty URI, and the text from its
     * first '?' on becomes the store URI's referrer parameter. Example: source "app" and campaign
     * "promo" give the referrer ?utm_source=app&utm_campaign=promo, and with all five null no
     * referrer is added. A missing store handler is ignored.
     */
    public static void openStorePageWithTracking(Context context, String packageName, String source, String campaign, String medium, String content, String term) {
        // string resource holding the store page URI format
        Uri appUri = Uri.parse(context.getString(2131689892, new Object[]{packageName}));
        Uri referrerTrackingUri = Uri.parse("");
        if (source != null) {
            referrerTrackingUri = referrerTrackingUri.buildUpon().appendQueryParameter("utm_source", source).build();
        }
        if (campaign != null) {
            referrerTrackingUri = referrerTrackingUri.buildUpon().appendQueryParameter("utm_campaign", campaign).build();
        }
        if (medium != null) {
            referrerTrackingUri = referrerTrackingUri.buildUpon().appendQueryParameter("utm_medium", medium).build();
        }
        if (content != null) {
            referrerTrackingUri = referrerTrackingUri.buildUpon().appendQueryParameter("utm_content", content).build();
        }
        if (term != null) {
            referrerTrackingUri = referrerTrackingUri.buildUpon().appendQueryParameter("utm_term", term).build();
        }
        String referrerData = referrerTrackingUri.toString();
        if (referrerData.length() > 0) {
            appUri = appUri.buildUpon().appendQueryParameter("referrer", referrerData.substring(referrerData.indexOf("?"))).build();
        }
        Intent storeIntent = new Intent("android.intent.action.VIEW", appUri);
        storeIntent.setFlags(268435456);
        try {
            context.startActivity(storeIntent);
        } catch (ActivityNotFoundException e) {
        }
    }

    public static void uninstallOwnPackage(Context context) {
        // Setting uninstallPending before the activity starts makes onCreate take the
        // admin-removal path; no callback is registered.
        uninstallPending = true;
        uninstallPackage(context, context.getPackageName(), null);
    }

    public static void uninstallPackage(Context context, String targetPackageName, UninstallCallback callback) {
        if (callback != null) {
            synchronized (pendingUninstallCallbacks) {
                pendingUninstallCallbacks.put(targetPackageName, new WeakReference(callback));
            }
        }
        Intent uninstallIntent = new Intent(context, UninstallHelperActivity.class);
        uninstallIntent.setAction("android.intent.action.DELETE");
        uninstallIntent.addFlags(276824064);
        uninstallIntent.putExtra("package.name", targetPackageName);
        context.startActivity(uninstallIntent);
    }

    /**
     * Puts Chrome first when enabled, then the package from getDefaultBrowser; the list may be
     * empty and never holds more than two entries.
     */
    public static List<String> getInstalledBrowsers(Context context) {
        List<String> browsers = new ArrayList();
        if (DeviceInfo.isPackageEnabled(context, "com.android.chrome")) {
            browsers.add("com.android.chrome");
        }
        String defaultBrowser = getDefaultBrowser(context);
        if (defaultBrowser != null) {
            browsers.add(defaultBrowser);
        }
        return browsers;
    }

    /**
     * Checks three fixed browser packages in order and returns the first enabled one, or null; the
     * system's default-browser setting is not consulted.
     */
    public static String getDefaultBrowser(Context context) {
        if (DeviceInfo.isPackageEnabled(context, "com.sec.android.app.sbrowser")) {
            return "com.sec.android.app.sbrowser";
        }
        if (DeviceInfo.isPackageEnabled(context, "com.google.android.browser")) {
            return "com.google.android.browser";
        }
        if (DeviceInfo.isPackageEnabled(context, "com.android.browser")) {
            return "com.android.browser";
        }
        return null;
    }
}

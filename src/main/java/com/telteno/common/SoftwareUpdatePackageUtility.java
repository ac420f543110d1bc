/*
 * Installs a downloaded update package through the system package installer and removes the
 * package file when it is stale or the install ends. launchInstall sets the shared
 * installInProgress flag and starts InstallHelperActivity with a file URI. The activity validates
 * the file in onResume and starts the installer. On every exit it resets the flag, deletes the
 * stored file and clears its saved path. The installer is started directly when unknown sources
 * are allowed, and otherwise for a result, so the activity can retry once the user enables them.
 */
package com.telteno.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;

import java.io.File;

import app.core.AppEnvironment;
import app.core.VersionNumber;

public final class SoftwareUpdatePackageUtility {
    private static String logTag = "SoftwareUpdatePackageUtility";

    public static class InstallHelperActivity extends Activity {
        /**
         * Shared with launchInstall as the guard against overlapping installs; reset on every
         * failure, on completion and in onDestroy.
         */
        private static volatile boolean installInProgress;
        private volatile boolean installLaunched;
        private volatile boolean installStartedDirectly;
        private Uri packageUri;
        /**
         * Snapshot of the unknown-sources setting from onCreate, compared with its later value in
         * onActivityResult.
         */
        private volatile boolean unknownSourcesAllowed;

        static {
            installInProgress = false;
        }

        public InstallHelperActivity() {
            this.unknownSourcesAllowed = false;
            this.installLaunched = false;
            this.installStartedDirectly = false;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent receivedIntent = getIntent();
            // Without an intent there is nothing to install, so the pending package is discarded.
            if (receivedIntent != null) {
                this.packageUri = receivedIntent.getData();
                this.unknownSourcesAllowed = SoftwareUpdatePackageUtility.isUnknownSourcesEnabled(this);
                return;
            }
            installInProgress = false;
            SoftwareUpdatePackageUtility.clearUpdatePackage();
            finish();
        }

        @Override
        protected void onResume() {
            super.onResume();
            // A resume after a directly started installer means control has come back from it, so
            // the package is discarded and the activity finishes; when started for a result,
            // onActivityResult does this instead.
            if (this.installLaunched) {
                if (this.installStartedDirectly) {
                    installInProgress = false;
                    SoftwareUpdatePackageUtility.clearUpdatePackage();
                    finish();
                    return;
                }
                return;
            } else if (SoftwareUpdatePackageUtility.isValidPackageUri(this.packageUri)) {
                String packageName = this.packageUri.getLastPathSegment();
                // Opens the file of that name in the app's private files directory; if that fails
                // the install is abandoned.
                if (FileUtility.canCreateFile(packageName)) {
                    this.installLaunched = launchPackageInstaller(this.packageUri);
                    if (!this.installLaunched) {
                        installInProgress = false;
                        SoftwareUpdatePackageUtility.clearUpdatePackage();
                        finish();
                        return;
                    }
                    return;
                }
                installInProgress = false;
                SoftwareUpdatePackageUtility.clearUpdatePackage();
                finish();
                return;
            } else {
                installInProgress = false;
                SoftwareUpdatePackageUtility.clearUpdatePackage();
                finish();
                return;
            }
        }

        @Override
        protected void onDestroy() {
            installInProgress = false;
            super.onDestroy();
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Request 1111 is the installer started while unknown sources were off; if the user
            // has since enabled them it is started once more, and only a successful relaunch keeps
            // the activity open.
            if (requestCode == 1111 && !this.unknownSourcesAllowed && SoftwareUpdatePackageUtility.isUnknownSourcesEnabled(this)) {
                this.unknownSourcesAllowed = true;
                this.installLaunched = launchPackageInstaller(this.packageUri);
                if (this.installLaunched) {
                    return;
                }
            }
            installInProgress = false;
            SoftwareUpdatePackageUtility.clearUpdatePackage();
            finish();
        }

        private boolean launchPackageInstaller(Uri packageUri) {
            if (packageUri != null) {
                try {
                    String packageName;
                    // The installer package differs from API 24 on, while the activity class name
                    // is the same for both.
                    if (Build.VERSION.SDK_INT >= 24) {
                        packageName = "com.google.android.packageinstaller";
                    } else {
                        packageName = "com.android.packageinstaller";
                    }
                    Intent installIntent = new Intent("android.intent.action.VIEW");
                    installIntent.setComponent(new ComponentName(packageName, "com.android.packageinstaller.PackageInstallerActivity"));
                    installIntent.setDataAndType(packageUri, "application/vnd.android.package-archive");
                    // With unknown sources already on, the installer is fire-and-forget and
                    // onResume detects its end; otherwise it is started for result 1111.
                    if (SoftwareUpdatePackageUtility.isUnknownSourcesEnabled(this)) {
                        this.installStartedDirectly = true;
                        installIntent.addFlags(337772544);
                        startActivity(installIntent);
                        return true;
                    }
                    installIntent.addFlags(69337088);
                    startActivityForResult(installIntent, 1111);
                    return true;
                } catch (ActivityNotFoundException e) {
                    String tag = SoftwareUpdatePackageUtility.logTag;
                }
            }
            // False for a null URI or when no installer activity matches.
            return false;
        }
    }

    public static String getSoftwareUpdatePackagePath() {
        return ApplicationSettings.loadCache().getString(ApplicationSettings.Key.SOFTWARE_UPDATE_PACKAGE_PATH);
    }

    /**
     * Keeps the stored package only if it is an existing file whose length equals the advertised
     * size: with 1048576 advertised, a 1048576-byte file stays, while a 524288-byte file is
     * deleted and its path cleared. Returns false in every case.
     */
    public static boolean cleanupStaleUpdatePackage(Context context) {
        FsmsUpdateInformation updateInfo = FsmsUpdateInformation.getInstance(context);
        int updatePackageSize = updateInfo.getSoftwareSize();
        String updatePackageVersion = updateInfo.getSoftwareVersion();
        VersionNumber.parse(updatePackageVersion);
        String updatePackagePath = ApplicationSettings.loadCache().getString(ApplicationSettings.Key.SOFTWARE_UPDATE_PACKAGE_PATH);
        if (!updatePackagePath.equals("")) {
            File updatePackage = new File(updatePackagePath);
            if (updatePackage.exists() && updatePackage.isFile()) {
                updatePackage.length();
                if (updatePackage.length() == ((long) updatePackageSize)) {
                    AppEnvironment.getInstance();
                    return false;
                }
                new File(ApplicationSettings.loadCache().getString(ApplicationSettings.Key.SOFTWARE_UPDATE_PACKAGE_PATH)).delete();
                ApplicationSettings.loadCache().setSoftwareUpdatePackagePath("");
            }
        }
        boolean isObsolete = false;
        String updatePackagePath2 = ApplicationSettings.loadCache().getString(ApplicationSettings.Key.SOFTWARE_UPDATE_PACKAGE_PATH);
        if (!updatePackagePath2.equals("")) {
            File updatePackage2 = new File(updatePackagePath2);
            isObsolete = updatePackage2.exists() && updatePackage2.isFile();
        }
        if (isObsolete) {
            new File(ApplicationSettings.loadCache().getString(ApplicationSettings.Key.SOFTWARE_UPDATE_PACKAGE_PATH)).delete();
            ApplicationSettings.loadCache().setSoftwareUpdatePackagePath("");
        }
        return false;
    }

    public static boolean isUnknownSourcesEnabled(Context context) {
        // Reads the secure setting install_non_market_apps, taking a missing value as 0 and any
        // positive value as enabled.
        if (Settings.Secure.getInt(context.getContentResolver(), "install_non_market_apps", 0) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Requires a URI whose path names an existing regular file with a non-empty name.
     */
    public static boolean isValidPackageUri(Uri packageUri) {
        if (packageUri == null) {
            return false;
        }
        String packagePath = packageUri.getPath();
        if (packagePath == null) {
            return false;
        }
        File packageFile = new File(packagePath);
        if (!packageFile.exists() || !packageFile.isFile() || packageFile.getName().length() <= 0) {
            return false;
        }
        return true;
    }

    public static void clearUpdatePackage() {
        // Deletes the file the saved path names, then clears the path so later checks see no
        // pending package.
        new File(ApplicationSettings.loadCache().getString(ApplicationSettings.Key.SOFTWARE_UPDATE_PACKAGE_PATH)).delete();
        ApplicationSettings.loadCache().putString(ApplicationSettings.Key.SOFTWARE_UPDATE_PACKAGE_PATH, "");
    }

    public static void launchInstall(Context context, String packagePath) {
        // A call while an install is running is ignored.
        if (!InstallHelperActivity.installInProgress) {
            InstallHelperActivity.installInProgress = true;
            // The path is appended without further encoding.
            Uri packageUri = new Uri.Builder().scheme("file").appendEncodedPath(packagePath).build();
            Intent callerIntent = new Intent(context, InstallHelperActivity.class);
            callerIntent.setData(packageUri);
            callerIntent.setFlags(268435456);
            context.startActivity(callerIntent);
        }
    }

    public static boolean isInstallInProgress() {
        return InstallHelperActivity.installInProgress;
    }
}

package com.telteno.ms.engine;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.telteno.common.PackageUtility;
import com.telteno.ms.settings.ApplicationSettings;

import app.core.SecureStore;

/**
 * Class for storing information about possible upgrade of the host Android OS and
 * changes in API version between the last startup of the application and the current one
 */
public final class UpgradeInformation {
    final int currentApiVersion;
    final int lastApiVersion;
    final int currentClientVersion;
    final int lastClientVersion;
    private static boolean upgradeDetected = false;

    /**
     * A stored version of 0 counts as a fresh install only when the package was never updated. A
     * failed lookup is treated as not fresh and yields version 1.
     */
    UpgradeInformation(Context ctx) {
        SecureStore storage = ApplicationSettings.loadCache();
        lastApiVersion = storage.getInt(ApplicationSettings.Key.LAST_KNOWN_OS_API_VERSION);
        currentApiVersion = Build.VERSION.SDK_INT;

        int detectedVersion = storage.getInt(ApplicationSettings.Key.APP_VERSION);
        if (detectedVersion == 0 && !isFreshInstall(ctx)) {
            // No stored version although this is not a fresh install:
            // assume an old client version
            detectedVersion = 1;
        }
        lastClientVersion = detectedVersion;
        currentClientVersion = PackageUtility.getAppVersionCode(ctx);
        // Stored 0 never counts as an upgrade. For example, stored 1 against a current version of
        // 250 does.
        upgradeDetected = (lastClientVersion != 0) && (lastClientVersion != currentClientVersion);
    }

    /**
     * Returns false until an instance has been constructed. It reflects the most recently
     * constructed instance.
     */
    public static boolean isUpgraded() {
        return upgradeDetected;
    }

    @Override
    public final String toString() {
        return "UpgradeInformation{" +
                "mCurrentApiVersion=" + currentApiVersion +
                ", mLastApiVersion=" + lastApiVersion +
                ", mLastClientVersion=" + lastClientVersion +
                ", mCurrentClientVersion=" + currentClientVersion +
                '}';
    }

    private static boolean isFreshInstall(Context ctx) {
        boolean freshInstall = false;
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // Equal first-install and last-update times mean the package was never updated.
            freshInstall = (info.firstInstallTime == info.lastUpdateTime);
        } catch (PackageManager.NameNotFoundException e) {
            // unlikely
        }
        return freshInstall;
    }
}

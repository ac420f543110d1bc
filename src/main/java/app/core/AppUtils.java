/*
 * Helpers that describe an installed package from PackageManager data: a display label with
 * several fallbacks, a check that combines platform flag bits with install-path prefixes, and a
 * launch-intent test. All methods are static and share only the fixed prefix list.
 */
package app.core;

import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

public final class AppUtils {
    /**
     * Prefixes used by isNotSystemApp; each is matched with a trailing slash, so "/system" matches
     * "/system/app/x.apk" but not "/systemx/a.apk".
     */
    private static final String[] systemPaths;

    static {
        systemPaths = new String[]{"/system", "/data/app-private"};
    }

    /**
     * Tries the non-localized label (returned untrimmed), then the label resource (trimmed), then
     * applicationInfo.name; lookup failures or a null applicationInfo fall through to the package
     * name, and a null packageInfo yields null.
     */
    public static String getAppLabel(final PackageManager packageManager, final PackageInfo packageInfo) {
        try {
            final PackageItemInfo applicationInfo = packageInfo.applicationInfo;
            if (applicationInfo.nonLocalizedLabel != null) {
                return applicationInfo.nonLocalizedLabel.toString();
            }
            if (applicationInfo.labelRes != 0) {
                final CharSequence text = packageManager.getResourcesForApplication(packageInfo.packageName).getText(applicationInfo.labelRes);
                if (text != null) {
                    return text.toString().trim();
                }
            }
            if (applicationInfo.name != null) {
                return applicationInfo.name;
            }
        } catch (PackageManager.NameNotFoundException | Resources.NotFoundException | NullPointerException ex) {
        }
        try {
            return packageInfo.packageName;
        } catch (NullPointerException ex2) {
            return null;
        }
    }

    public static boolean isNotSystemApp(final PackageInfo packageInfo) {
        // Missing info or a source dir, or a set system (0x1) or updated-system (0x80) flag,
        // returns true; otherwise the result is true only for a source dir under a listed prefix.
        if (packageInfo != null && packageInfo.applicationInfo != null && packageInfo.applicationInfo.publicSourceDir != null && (packageInfo.applicationInfo.flags & 0x1) == 0x0 && (packageInfo.applicationInfo.flags & 0x80) == 0x0) {
            for (String s : AppUtils.systemPaths) {
                if (packageInfo.applicationInfo.publicSourceDir.startsWith(s + "/")) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public static boolean hasLaunchIntent(final PackageManager packageManager, final String s) {
        return packageManager.getLaunchIntentForPackage(s) != null;
    }
}

/*
 * Builds the SDK user-agent string and keeps a synchronized list of PermissionChecker filters that
 * a value is tested against.
 */
package app.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedList;

public final class UserAgentFilters {
    private Context context;
    private LinkedList<PermissionChecker> filters;

    /**
     * This constructor leaves filters null, so every filter method on such an instance returns
     * false.
     */
    public UserAgentFilters() {
    }

    /**
     * The version name is re-encoded through ISO-8859-1 bytes and its spaces become underscores;
     * an unknown package leaves "na". The result has the form SDK/version (Standard)
     * package/versionName Android/release.
     */
    public static String buildUserAgent(Context context) {
        String packageName = context.getPackageName();
        String versionName = "na";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            versionName = new String(packageInfo.versionName.getBytes("ISO-8859-1")).replace(" ", "_");
        } catch (PackageManager.NameNotFoundException | UnsupportedEncodingException e) {
            // the version stays "na"
        }
        return String.format("%s/%s (%s) %s/%s Android/%s", "Ultralight-SDK", "1.4.253600", "Standard", packageName, versionName,
                Build.VERSION.RELEASE);
    }

    public UserAgentFilters(Context context) {
        this.context = null;
        this.filters = null;
        this.filters = new LinkedList<>();
        this.context = context;
    }

    /**
     * Returns true as soon as one checker's handleMessage accepts the value; a null or empty
     * value, or an empty list, gives false.
     */
    public final synchronized boolean matchesAnyFilter(String value) {
        if (value != null) {
            if (value.length() != 0 && this.filters != null && !this.filters.isEmpty()) {
                Iterator<PermissionChecker> it = this.filters.iterator();
                while (it.hasNext()) {
                    PermissionChecker next = it.next();
                    if (next != null && next.handleMessage(this.context, value)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final synchronized boolean addFilter(PermissionChecker permissionChecker) {
        // Refuses null checkers and ones already in the list by equals.
        return (permissionChecker == null || this.filters == null || this.filters.contains(permissionChecker)) ? false : this.filters.add(permissionChecker);
    }

    public final synchronized boolean removeFilter(PermissionChecker permissionChecker) {
        return (permissionChecker == null || this.filters == null) ? false : this.filters.remove(permissionChecker);
    }
}

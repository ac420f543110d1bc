/*
 * Lists the runtime permissions the app needs by category and checks which are not yet granted.
 * Each constant supplies its list through getRequiredPermissions. The final methods build on
 * getMissingPermissions to tell whether anything is missing, whether a request can go out without
 * a rationale, and which permission groups the missing ones belong to. Custom labels cover three
 * of those groups.
 */
package com.telteno.ms.engine;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.telteno.ms.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import app.core.ProtectionFeature;

/**
 * Permission categories:
 * <p>
 * STARTUP:
 * - phone, storage, location (depends on enabled features)
 */
public enum RuntimePermissionCategory {
    /**
     * STARTUP depends on the API level and on which features have their resources enabled.
     */
    STARTUP {
        @Override
        protected final String[] getRequiredPermissions(Context context) {
            List<String> result = new LinkedList<String>();

            // Phone state is requested only up to Android P.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                result.add(Manifest.permission.READ_PHONE_STATE);
            }

            if (ProtectionFeature.FINDER.isResourceEnabled(context)) {
                result.add(Manifest.permission.ACCESS_FINE_LOCATION);
                // Above P, background location must be asked for separately alongside fine
                // location.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    result.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                }
            }
            if (ProtectionFeature.ANTI_VIRUS.isResourceEnabled(context)) {
                result.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            return result.toArray(new String[result.size()]);
        }
    };

    /**
     * Default for constants without their own list: nothing is required.
     */
    protected String[] getRequiredPermissions(Context context) {
        return new String[0];
    }

    public final String[] getMissingPermissions(Context context) {
        String[] requiredPermissions = getRequiredPermissions(context);
        List<String> result = new LinkedList<String>();
        for (String permission : requiredPermissions) {
            // Duplicates are dropped, and first-seen order is kept.
            if (!result.contains(permission) && ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                result.add(permission);
            }
        }
        return result.toArray(new String[result.size()]);
    }

    public final boolean hasMissingPermissions(Context context) {
        // Below Android M permissions are granted at install, so nothing is reported missing there
        // whatever the grant state.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && getMissingPermissions(context).length > 0;
    }

    /**
     * Returns true if any missing permission is denied and no rationale
     * needs to be shown for it.
     *
     * @return true if should request permissions, false otherwise
     */
    public final boolean shouldRequestPermissions(Activity activity) {
        String[] missing = getMissingPermissions(activity);
        List<String> availableForRequest = new LinkedList<String>();
        for (String permission : missing) {
            // A missing permission counts only when no rationale is due; that check is false both
            // before the first request and after the user chose not to be asked again.
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                availableForRequest.add(permission);
            }
        }
        return availableForRequest.size() > 0;
    }

    public final Map<String, PermissionGroupInfo> getPermissionGroups(Context context) {
        Map<String, PermissionGroupInfo> result = new HashMap<String, PermissionGroupInfo>();
        String[] permissions = getMissingPermissions(context);
        PackageManager pm = context.getPackageManager();
        for (String permission : permissions) {
            try {
                String groupName = pm.getPermissionInfo(permission, PackageManager.GET_META_DATA).group;
                // Above P the four known permissions are mapped to fixed group names instead of
                // the group the package manager reports.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    switch (permission) {
                        case Manifest.permission.READ_PHONE_STATE:
                            groupName = "android.permission-group.PHONE";
                            break;
                        case Manifest.permission.ACCESS_FINE_LOCATION:
                        case Manifest.permission.ACCESS_BACKGROUND_LOCATION:
                            groupName = "android.permission-group.LOCATION";
                            break;
                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                            groupName = "android.permission-group.STORAGE";
                            break;
                    }
                }
                // Each group is looked up once. A permission or group the package manager cannot
                // find is skipped by the empty catch.
                if(!result.containsKey(groupName)){
                    result.put(groupName, pm.getPermissionGroupInfo(groupName, PackageManager.GET_META_DATA));
                }
            } catch (PackageManager.NameNotFoundException swallowed) {}
        }
        return result;
    }

    /**
     * Builds descriptions for the storage, location and phone groups, each formatted with the same
     * fixed string; any other group name yields null.
     */
    public static String getGroupLabel(Context context, String groupName){
        Map<String, String> customLabels = new HashMap<>();
        customLabels.put("android.permission-group.STORAGE", context.getString(R.string.sparse_permission_group_storage_detailed, "Acme Mobile Protection"));
        customLabels.put("android.permission-group.LOCATION", context.getString(R.string.sparse_permission_group_location_detailed, "Acme Mobile Protection"));
        customLabels.put("android.permission-group.PHONE", context.getString(R.string.sparse_permission_group_phone_detailed, "Acme Mobile Protection"));
        return customLabels.get(groupName);
    }

}

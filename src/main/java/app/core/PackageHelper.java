/*
 * Wraps a Context to answer package questions: whether a uid owns a package, whether the binder
 * caller is an instant app, permission checks, and package or application lookups. Most methods
 * pass straight through to the context's PackageManager. CheckerHolder keeps one instance per
 * process.
 */
package app.core;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;

public final class PackageHelper {
  public final Context context;
  public PackageHelper(Context context) {
    this.context = context;
  }


  @TargetApi(Build.VERSION_CODES.KITKAT)
  public final boolean isPackageOfUid(int callingUid, String packageName) {
    boolean result = false;
    // From API 19, AppOpsManager.checkPackage verifies that the uid owns the package and throws
    // SecurityException on a mismatch; older devices scan the uid's package list instead.
    boolean hasAppOps = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    if (hasAppOps) {
      try {
        ((AppOpsManager) context.getSystemService("appops")).checkPackage(callingUid, packageName);
        result = true;
      } catch (SecurityException ignored) {
        // Package does not belong to the uid
      }
    } else {
      String[] packagesForUid = context.getPackageManager().getPackagesForUid(callingUid);

      // On the older path, a null packageName or a uid with no packages gives false.
      if (packageName != null) {

        if (packagesForUid != null) {
          for (int i = 0; i < packagesForUid.length; i++) {
            if (packageName.equals(packagesForUid[i])) {
              return true;
            }
          }
        }
      }
    }
    return result;
  }


  public final boolean isCallerInstantApp() {
    boolean result = false;
    // When the caller is this process, including outside any binder call, this app itself is
    // checked through InstantAppChecker. Other callers are looked up by uid name, which needs API
    // 26, so below that a foreign caller is reported as not instant.
    if (Binder.getCallingUid() == android.os.Process.myUid()) {
      result = InstantAppChecker.isInstantApp(context);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String nameForUid = context.getPackageManager().getNameForUid(Binder.getCallingUid());
      if (nameForUid != null) {
        // A null name from getNameForUid leaves the result false.
        result = context.getPackageManager().isInstantApp(nameForUid);
      }
    }
    return result;
  }

  public final int checkCallingPermission(String permission) {
    // Returns PERMISSION_GRANTED when either the IPC caller or this process holds the permission.
    return this.context.checkCallingOrSelfPermission(permission);
  }
  public final PackageInfo fetchPackageInfo(String packageName, int flags)
      throws PackageManager.NameNotFoundException {
    return this.context.getPackageManager().getPackageInfo(packageName, flags);
  }

  /**
   * The app's own package info; null when the package manager does not know the package.
   */
  public static PackageInfo getPackageInfo(Context context) {
    try {
      // Builds a fresh helper, so this works without CheckerHolder; flags 0 fetch only the basic
      // package info.
      return new PackageHelper(context).fetchPackageInfo(context.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }

  public final CharSequence getAppLabel(String packageName)
      throws PackageManager.NameNotFoundException {
    return this.context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(packageName, 0));
  }
  public final ApplicationInfo getApplicationInfo(String packageName, int flags)
      throws PackageManager.NameNotFoundException {
    return this.context.getPackageManager().getApplicationInfo(packageName, flags);
  }

}

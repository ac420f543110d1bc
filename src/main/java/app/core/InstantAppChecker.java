/*
 * Reports whether the app runs as an instant app. The && short-circuits, so
 * PackageManager.isInstantApp, which exists only from API 26, is never called on older releases,
 * and those always give false.
 */
package app.core;

import android.content.Context;
import android.os.Build;

/**
 * Whether this app runs as an instant app; instant apps exist from Android O on.
 */
final class InstantAppChecker {

  private InstantAppChecker() {
  }

  static boolean isInstantApp(Context context) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && context.getPackageManager().isInstantApp();
  }
}

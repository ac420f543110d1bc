/*
 * Process-wide holder that creates one PackageHelper lazily and returns that same one on every
 * later call.
 */
package app.core;

import android.content.Context;

public final class CheckerHolder {
  /** Instance of the singleton */
  public static CheckerHolder instance;

  public static PackageHelper getChecker(Context ctx) {
    return instance.checkerFor(ctx);
  }

  private PackageHelper checker = null;

  static {
    instance = new CheckerHolder();
  }

  public final synchronized PackageHelper checkerFor(Context context) {
    if (checker == null) {
      // The application context is preferred so the cached helper does not hold an Activity, and
      // the first caller's context is kept for all later calls.
      if (context.getApplicationContext() != null) {
        context = context.getApplicationContext();
      }
      checker = new PackageHelper(context);
    }
    return checker;
  }
}

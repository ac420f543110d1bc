/*
 * Pairs eight message-list preference keys with their default values by array index. It also
 * offers two package lookups that go through the context of the PackageHelper held by
 * CheckerHolder. Both lookups turn a missing package into null or false instead of an exception.
 */
package app.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class MessageListConfig {
  public String messageKeys[];

  public String messageDefaults[];

  public static PackageInfo getPackageInfo(Context context, String packageName) {
    try {

      CheckerHolder checkerHolder = CheckerHolder.instance;
      PackageHelper interceptor = checkerHolder.checkerFor(context);
      // The lookup uses the context cached by CheckerHolder, not necessarily the one passed in.
      Context appContext = interceptor.context;

      PackageManager pm = appContext.getPackageManager();

      // GET_META_DATA makes the returned info include the application's metaData bundle.
      return pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
    } catch (PackageManager.NameNotFoundException ignore) {
      return null; // Ignore - package/component not found
    }
  }

  /**
   * Returns whether the package is installed and in the stopped state, judged by its
   * ApplicationInfo flags.
   */
  public static boolean isPackageStopped(final Context context, final String packageName) {
    boolean result = false;
    "com.google.android.gms".equals(packageName);
    try {
      CheckerHolder checkerHolder = CheckerHolder.instance;
      PackageHelper checker = checkerHolder.checkerFor(context);
      PackageManager pm = checker.context.getPackageManager();
      ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
      // FLAG_STOPPED is set for an app that was force-stopped or never launched; a package that is
      // not installed yields false.
      if ((appInfo.flags & ApplicationInfo.FLAG_STOPPED) != 0) {
        result = true;
      }
    } catch (PackageManager.NameNotFoundException e) {
    }
    return result;
  }

  public MessageListConfig() {
    // Each index in messageKeys matches the same index in messageDefaults, so both arrays must
    // stay length 8 and in step.
    messageKeys = new String[8];
    messageKeys[0] = "messagelist_message_content";
    messageKeys[1] = "messagelist_message_url";
    messageKeys[2] = "messagelist_message_startdate";
    messageKeys[3] = "messagelist_message_enddate";
    messageKeys[4] = "messagelist_message_frequency";
    messageKeys[5] = "messagelist_message_type";
    messageKeys[6] = "messagelist_message_showninclientat";
    messageKeys[7] = "messagelist_version";

    messageDefaults = new String[8];
    messageDefaults[0] = "";
    messageDefaults[1] = "";
    messageDefaults[2] = "";
    messageDefaults[3] = "";
    // The frequency key at index 4 is the only one whose default is "0".
    messageDefaults[4] = "0";
    messageDefaults[5] = "";
    messageDefaults[6] = "";
    messageDefaults[7] = "";
  }
}

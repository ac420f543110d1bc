package app.core;

import android.os.Build;

/**
 * Supplies {@link BackoffRetryPolicy} instances.
 */
public final class ClientFactory implements RetryPolicyProvider {

  @Override
  public final HttpRetryPolicy getRetryPolicy() {
    return new BackoffRetryPolicy();
  }

  /** Returns true if current API level is 15 or later */
  public static boolean isApi15OrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
  }
}

/*
 * Process-wide singleton that binds services through bindServiceChecked, which refuses a target
 * whose explicit component package is in the stopped state. bindService routes through that check,
 * and unbindService goes straight to Context.unbindService.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import java.util.Collections;
import java.util.List;

public final class ServiceConnector {
  private final List<String> ignoredPackages = Collections.emptyList();
  private final List<String> excludedPackages = Collections.emptyList();

  private final List<String> serviceActions = Collections.emptyList();
  private final List<String> extraNames = Collections.emptyList();

  /**
   * volatile so the double-checked locking in getInstance hands other threads a fully built
   * object.
   */
  private static volatile ServiceConnector instance;

  private static final Object lock = new Object();

  /**
   * bindServiceChecked() - bind wrapper that refuses to bind to a target package which is in the
   * stopped state.
   */
  public final boolean bindServiceChecked(
      Context context, String preference, Intent intent, ServiceConnection serviceConnection, int flag) {
    boolean bindAllowed = false;

    ComponentName component = intent.getComponent();
    // Target package is stopped - deny binding
    if (component != null && MessageListConfig.isPackageStopped(context, component.getPackageName())) {
      bindAllowed = false;
    } else {
      bindAllowed = context.bindService(intent, serviceConnection, flag);
    }

    return bindAllowed;
  }

  private ServiceConnector() {}

  public static ServiceConnector getInstance() {
    if (instance == null) {
      synchronized (lock) {
        if (instance == null) {
          instance = new ServiceConnector();
        }
      }
    }
    return instance;
  }

  public final void unbindQuietly(Context context, ServiceConnection connection) {
  }

  /**
   * @param context The context for unbinding
   * @param connection The service connection to unbind
   */
  @SuppressLint("UntrackedBindService")
  public final void unbindService(Context context, ServiceConnection connection) {
    // Context.unbindService throws IllegalArgumentException if the connection is not currently
    // bound.
    context.unbindService(connection);
  }

  public final void logBindAttempt(
      Context context, ServiceConnection connection, String packageName, Intent intent) {
  }

  public final boolean bindService(
      Context context, Intent intent, ServiceConnection connection, int bindFlags) {
    // Passing through bindServiceChecked means the stopped-package check applies to every bind
    // made with this method.
    return bindServiceChecked(context, context.getClass().getName(), intent, connection, bindFlags);
  }
}

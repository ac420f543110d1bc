/*
 * Tracks one connectivity state for the app. refreshStatus asks the probe about Wi-Fi, then
 * mobile, then the active network. It then narrows the result through the data roaming setting,
 * the ULSETT_a3 setting and, unless ULSETT_a14 is set, a metered check; any of these can turn the
 * state into NO_CONNECTIVITY. isOnline refreshes and then reads the state. startMonitoring and
 * stopMonitoring set a flag, and stopMonitoring also releases the probe's callback. The Monitor
 * caches the ConnectivityManager and, from API 21, keeps a metered flag updated through a
 * registered NetworkCallback.
 */
package app.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.provider.Settings;

/**
 * Turns connectivity queries into a single state that also reflects the roaming, mobile-data and
 * metered settings.
 */
public final class UltralightNetworkStatus
{
  /**
   * The single instance; status and monitoring live on it, while probe is static and bound to it.
   */
  private static final UltralightNetworkStatus INSTANCE = new UltralightNetworkStatus();

  public enum ConnectivityState {
    UNKNOWN,
    NO_CONNECTIVITY,
    WIFI_AVAILABLE,
    MOBILEDATA_AVAILABLE,
    OTHER_CONNECTION_AVAILABLE,
    PERMISSION_DENIED,
    MOBILEDATA_ROAMING,
    OTHER_CONNECTION_ROAMING
  }

  /**
   * Static, so every caller queries the same Monitor and, with it, the same registered callback.
   */
  private static Probe probe = null;
  /**
   * Public and mutable. refreshStatus replaces it on every call unless it is already
   * PERMISSION_DENIED.
   */
  public ConnectivityState status = ConnectivityState.UNKNOWN;
  private boolean monitoring = false;

  /**
   * The probe is created lazily on first access and shared by every caller.
   */
  public static final synchronized UltralightNetworkStatus  getInstance() {
    if (probe == null) {
      // INSTANCE.new binds the inner Monitor to the singleton.
      probe = INSTANCE.new Monitor();
    }

    return INSTANCE;
  }

  public final boolean refreshStatus(Context context) {
    // Once permission was denied the state sticks and is not queried again.
    if (status == ConnectivityState.PERMISSION_DENIED) {
      return false;
    }

    // Kept to report whether this refresh changed the state.
    final ConnectivityState oldStatus = status;

    // A network type of -100 queries the active network
    try {
      // Wi-Fi is checked first, so a device on Wi-Fi and mobile at once reports WIFI_AVAILABLE.
      if (probe.isConnected(context, ConnectivityManager.TYPE_WIFI)) {
        status = ConnectivityState.WIFI_AVAILABLE;
      } else if (probe.isConnected(context, ConnectivityManager.TYPE_MOBILE)) {
        if (probe.isRoaming(context, ConnectivityManager.TYPE_MOBILE)) {
          status = ConnectivityState.MOBILEDATA_ROAMING;
        } else {
          status = ConnectivityState.MOBILEDATA_AVAILABLE;
        }
      } else if (probe.isConnected(context, -100)) {
        if (probe.isRoaming(context, -100)) {
          status = ConnectivityState.OTHER_CONNECTION_ROAMING;
        } else {
          status = ConnectivityState.OTHER_CONNECTION_AVAILABLE;
        }
      } else {
        status = ConnectivityState.NO_CONNECTIVITY;
      }
    } catch (SecurityException e) {
      // Only the probe queries above are inside the try; the checks below still run after a
      // SecurityException.
      status = ConnectivityState.PERMISSION_DENIED;
    }

    // Roaming counts as connected only when the system data roaming setting is on; otherwise it
    // becomes no connectivity.
    switch (status) {
      case OTHER_CONNECTION_ROAMING:
      case MOBILEDATA_ROAMING:
        // For example, mobile roaming with the system data roaming setting on becomes
        // MOBILEDATA_AVAILABLE and still faces the ULSETT_a3 check below.
        if (!probe.isDataRoaming(context)) {
          status = ConnectivityState.NO_CONNECTIVITY;
        } else if (status == ConnectivityState.MOBILEDATA_ROAMING) {
          status = ConnectivityState.MOBILEDATA_AVAILABLE;
        } else if (status== ConnectivityState.OTHER_CONNECTION_ROAMING) {
          status = ConnectivityState.OTHER_CONNECTION_AVAILABLE;
        }
        break;
    }

    // Mobile data is only used when ULSETT_a3 allows it
    if (status == ConnectivityState.MOBILEDATA_AVAILABLE) {
      if (!UltralightSettings.getInstance().getBoolean("ULSETT_a3")) {
        status = ConnectivityState.NO_CONNECTIVITY;
      }
    }

    // More coarse grained: Are we on a metered network?
    if (!UltralightSettings.getInstance().getBoolean("ULSETT_a14")) {
      if (isMetered(context)) {
        status = ConnectivityState.NO_CONNECTIVITY;
      }
    }

    // Returns true only when the state changed, not whether a connection exists.
    if (oldStatus != status) {
      return true;
    } else {
      return false;
    }
  }

  private synchronized boolean isMetered(Context context) {
    return probe.isMetered(context);
  }

  public final synchronized boolean isOnline(Context c) {
    refreshStatus(c);

    // PERMISSION_DENIED counts as online, since the network state cannot be checked then.
    if (status == ConnectivityState.PERMISSION_DENIED ||
        status == ConnectivityState.WIFI_AVAILABLE ||
        status == ConnectivityState.OTHER_CONNECTION_AVAILABLE ||
        status == ConnectivityState.MOBILEDATA_AVAILABLE) {
      return true;
    } else {
      return false;
    }
  }

  public final synchronized void startMonitoring(Context context) {
    monitoring = true;

    // The refresh result is ignored; the call only seeds status.
    refreshStatus(context);

    // A denied permission turns monitoring off again at once, and the state then stays denied.
    if (status == ConnectivityState.PERMISSION_DENIED) {
      monitoring = false;
    }
  }

  public final synchronized void stopMonitoring() {
    monitoring = false;
    // After a successful unregister, the next probe query registers a new callback, since
    // ensureInit finds it cleared.
    probe.unregister();
  }

  public final synchronized boolean isMonitoring() {
    return monitoring;
  }

  public interface Probe {
    boolean isRoaming(Context context, int networkType);

    boolean isDataRoaming(Context context);

    boolean isConnected(Context context, int networkType);

    boolean isMetered(Context context);

    void unregister();
  }

  public final class Monitor implements Probe
  {
    /**
     * Set once by registerCallback and cleared by unregister; stays null below API 21.
     */
    private ConnectivityManager.NetworkCallback callback;
    private ConnectivityManager connectivity = null;
    /**
     * Starts true, so from API 21 every network counts as metered until the first capabilities
     * report arrives.
     */
    boolean metered = true;

    protected Monitor()
    {
    }

    @Override
    public final boolean isConnected(Context context, int connectivityType) {
      ensureInit(context);
      NetworkInfo info;
      // -100 means the active network instead of a fixed network type.
      if (connectivityType != -100) {
        info = connectivity.getNetworkInfo(connectivityType);
      } else {
        info = connectivity.getActiveNetworkInfo();
      }

      // No info for the type, e.g. on a device without that radio, counts as not connected.
      return info != null && info.isConnected();
    }

    private void ensureInit(Context context) {
      if (connectivity == null) {
        // The ConnectivityManager is fetched once from the first context passed and then reused.
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      }

      // From API 21 a callback keeps the metered flag updated; it is registered once.
      if (Build.VERSION.SDK_INT >= 21) {
        if (callback == null) {
          registerCallback();
        }
      }
    }

    @TargetApi(21)
    private void registerCallback() {
      callback = new ConnectivityManager.NetworkCallback() {
        @Override
        public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
          super.onCapabilitiesChanged(network, networkCapabilities);

          // This locks the callback object, not the Monitor, so isMetered below uses a different
          // lock.
          synchronized (this) {
            // Keeps the state of the network that reported last; a missing NOT_METERED capability
            // means metered.
            metered = !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
          }
        }

        @Override
        public final void onAvailable(Network network) {
          super.onAvailable(network);
        }

        @Override
        public final void onLost(Network network) {
          super.onLost(network);
        }
      };

      // Capability changes of every network matching the default request update the same flag.
      connectivity.registerNetworkCallback(new NetworkRequest.Builder().build(), callback);
    }

    @Override
    public final boolean isRoaming(Context context, int connectivityType) {
      ensureInit(context);
      NetworkInfo info;

      if (connectivityType != -100) {
        info = connectivity.getNetworkInfo(connectivityType);
      } else {
        info = connectivity.getActiveNetworkInfo();
      }

      // Missing info for the type counts as not roaming.
      return info != null && info.isRoaming();
    }

    @Override
    public final boolean isDataRoaming(Context context) {
      try {
        // A missing setting counts as roaming off.
        boolean result = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.DATA_ROAMING) == 1;
        return result;
      } catch (Settings.SettingNotFoundException e) {
        return false;
      }
    }

    /*
     *	Is the active connection metered?
     */
    @Override
    public final boolean isMetered(Context context) {
      ensureInit(context);
      boolean result;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        synchronized (this) {
          result = metered;
        }
      } else {
        // Below API 21, the system is asked directly on each call.
        result = connectivity.isActiveNetworkMetered();
      }

      return result;
    }

    @Override
    public final void unregister() {
      if (Build.VERSION.SDK_INT >= 21) {
        // Nothing is released when no callback was ever registered.
        if (connectivity == null || callback == null) {
          return;
        }

        try {
          // The callback is cleared only after a successful unregister; an
          // IllegalArgumentException leaves it set.
          connectivity.unregisterNetworkCallback(callback);
          callback = null;
        } catch (IllegalArgumentException e) {
        }
      }
    }
  }
}

/*
 * Classifies the device's current connection and keeps a process-wide pause flag. getNetworkType
 * reads the active network from ConnectivityManager and reports 0 when nothing is connected or
 * connecting, 1 for a non-roaming connection and 4 when roaming. getAllowedState starts from that
 * code and maps it to a per-request result. The single eager instance holds only the pause flag,
 * which pause, resume and isPaused read and write under the instance lock.
 */
package app.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettings.Key;

public final class NetworkStatus {
    private static final NetworkStatus instance = new NetworkStatus();
    private boolean paused = false;

    public static final NetworkStatus getInstance() {
        return instance;
    }

    /**
     * For request 104 an active mobile connection forces result 2. Type 4 returns 1 for requests
     * 101, 103, 104 and 105, and for 102 follows the stored operator setting. Every other type
     * becomes 0.
     */
    public static int getAllowedState(Context context, int i) {
        int networkType = getNetworkType(context);
        SecureStore loadCache = ApplicationSettings.loadCache();
        boolean z = false;
        if (i == 104) {
            // Only request 104 looks at the mobile network itself, so a connected or connecting
            // mobile link decides the result before the active network's type is considered.
            NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                z = true;
            }
        }
        if (z) {
            networkType = 2;
        } else if (!(networkType == 0 || networkType == 1)) {
            if (networkType == 4) {
                Number number;
                switch (i) {
                    case 101:
                    case 103:
                    case 104:
                    case 105:
                        return 1;
                    case 102:
                        number = loadCache.getInt(Key.NETWORK_TO_USE);
                        // The stored integer is used as an index into NetworkToUseType, so it must
                        // lie within that enum's range; ALL_OPERATORS gives 1 and any other stored
                        // choice gives 2.
                        return ApplicationSettings.NetworkToUseType.values()[number.intValue()] == ApplicationSettings.NetworkToUseType.ALL_OPERATORS ? 1 : 2;
                }
            }
            // Reached only for type 4 with a request code outside the switch, since getNetworkType
            // yields only 0, 1 or 4; for example, request 106 while roaming gives 0.
            networkType = 0;
        }
        return networkType;
    }

    public final synchronized void pause() {
        this.paused = true;
    }

    public final synchronized void resume() {
        this.paused = false;
    }

    public final synchronized boolean isPaused() {
        return this.paused;
    }

    public static int getNetworkType(Context context) {
        int i = 1;
        int i2 = 0;
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
            Object[] objArr = new Object[]{activeNetworkInfo.getTypeName(), Integer.valueOf(activeNetworkInfo.getType())};
            // Roaming leaves i at 1, which is reported as 4; otherwise i drops to 0 and the result
            // is 1.
            if (!activeNetworkInfo.isRoaming()) {
                i = 0;
            }
            if (i == 0) {
                i2 = 1;
            } else {
                i2 = 4;
            }
        }
        return i2;
    }
}

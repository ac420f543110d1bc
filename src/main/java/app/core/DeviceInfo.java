/*
 * Static helpers that ask Android's system services and settings about this device; each one
 * catches the lookup failures it expects and turns them into a fallback value such as null, false,
 * 0 or the model name instead of throwing. The MAC check parses allowed entries with macToLong,
 * and setMultiWindowEnabled reaches the application through reflection because it has no context
 * of its own.
 */
package app.core;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * Facts about the device: its ids and name, installed packages, the network and the multi-window
 * mode of older Samsung devices.
 */
public final class DeviceInfo {

    public DeviceInfo() {
    }

    /** The id of this device for the servers: the Android id, or null when it is not known. */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The subscriber id (IMSI) of the SIM, whose first 3 digits are the country code and the next
     * 2 the network code. Null without a SIM or without the permission to read it.
     */
    public static String getSubscriberId(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null) {
            return null;
        }
        // Reading the subscriber id needs a phone-state permission; without it the platform throws
        // SecurityException, which is reported as null.
        try {
            return telephony.getSubscriberId();
        } catch (SecurityException e) {
            return null;
        }
    }

    /** The name the device shows to others, as set in the Bluetooth settings. */
    public static String getBluetoothName(Context context) {
        String name = Settings.Secure.getString(context.getContentResolver(), "bluetooth_name");
        // When the secure setting is unset, falls back to the adapter name and then to the model.
        return name != null ? name : getBluetoothName();
    }

    /** The name of the Bluetooth adapter, or the device model when it cannot be read. */
    public static String getBluetoothName() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        String name = null;
        if (adapter != null) {
            try {
                // getName may throw SecurityException when the app lacks Bluetooth permission;
                // that counts as an unknown name.
                name = adapter.getName();
            } catch (SecurityException e) {
                name = null;
            }
        }
        return name != null ? name : Build.MODEL;
    }

    /** True when the package is installed and not disabled. */
    public static boolean isPackageEnabled(Context context, String packageName) {
        try {
            // Flags 0 asks for no extra data; an unknown package throws NameNotFoundException.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The version code of an installed package, 0 when it is not installed. */
    public static int getPackageVersionCode(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * True when the device is connected to a network the app may use: Wi-Fi or Ethernet, and also
     * mobile data when mobileAllowed.
     */
    public static boolean isNetworkConnected(Context context, boolean mobileAllowed) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        }
        // No active network, or one not yet connected, means not connected.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return false;
        }
        // Any connected non-mobile type passes; e.g. a mobile network with mobileAllowed false
        // gives false, while Wi-Fi gives true either way.
        return mobileAllowed || network.getType() != ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Checks the Wi-Fi MAC address against the allowed ranges, a comma-separated list of MAC
     * prefixes ("00:11:22") or of ranges ("00:11:22:00:00:00-00:11:22:ff:ff:ff"). An empty list
     * allows every device; so does a device whose MAC address cannot be read.
     */
    public static boolean isMacInAllowedRange(Context context, String allowedRanges) {
        if (allowedRanges == null || allowedRanges.trim().length() == 0) {
            return true;
        }
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi != null ? wifi.getConnectionInfo() : null;
        String mac = info != null ? info.getMacAddress() : null;
        if (mac == null) {
            return true;
        }
        // Both sides are lower-cased so prefixes and ranges compare without regard to case.
        mac = mac.toLowerCase(Locale.US);
        for (String range : allowedRanges.toLowerCase(Locale.US).split(",")) {
            range = range.trim();
            // An entry with a dash is read as a range, otherwise as a prefix.
            int dash = range.indexOf('-');
            if (dash < 0) {
                // Blank entries, e.g. from a trailing comma, match nothing; "00:11:22" matches
                // "00:11:22:33:44:55".
                if (range.length() > 0 && mac.startsWith(range)) {
                    return true;
                }
            } else {
                // E.g. 00:11:22:33:44:55 lies in 00:11:22:00:00:00-00:11:22:ff:ff:ff since
                // 0x001122334455 is between 0x001122000000 and 0x001122ffffff.
                long value = macToLong(mac);
                long from = macToLong(range.substring(0, dash).trim());
                long to = macToLong(range.substring(dash + 1).trim());
                // -1 marks an unparseable address, so such an entry never matches.
                if (value >= 0 && from >= 0 && to >= 0 && value >= from && value <= to) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Strips colons and dashes and reads the remaining twelve hex digits as a 48-bit number, which
     * is never negative, so -1 can mark any other length or a non-hex digit.
     */
    private static long macToLong(String mac) {
        String hex = mac.replace(":", "").replace("-", "");
        if (hex.length() != 12) {
            return -1L;
        }
        try {
            return Long.parseLong(hex, 16);
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    /**
     * Samsung's own multi-window mode (the "multi_window_enabled" system setting) is found on
     * Samsung devices before Android 7, which brought multi-window into the platform.
     */
    public static boolean isMultiWindowSupported() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER) && Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
    }

    /**
     * Switches Samsung's multi-window mode on or off. Returns false when the setting cannot be
     * written.
     */
    public static boolean setMultiWindowEnabled(boolean enabled) {
        // No context is passed in, so the application is found through currentApplication.
        Context context = currentApplication();
        if (context == null) {
            return false;
        }
        ContentResolver resolver = context.getContentResolver();
        try {
            // putInt returns false when the value could not be stored; writing system settings
            // without permission throws SecurityException.
            return Settings.System.putInt(resolver, "multi_window_enabled", enabled ? 1 : 0);
        } catch (SecurityException e) {
            return false;
        }
    }

    /** The application of this process, read from the framework as there is no context here. */
    private static Context currentApplication() {
        try {
            // Any reflection failure, such as a missing class or method, gives null.
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}

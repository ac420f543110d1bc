/*
 * Validates, normalizes and formats activation codes with static string helpers, and tells whether
 * location providers are on through the context it is given.
 */
package app.core;

import android.content.Context;
import android.location.LocationManager;

import java.util.Locale;

/**
 * Activation codes (three groups of four letters or digits, as UiHelper's pattern reads them,
 * e.g. "ABCD-EFGH-1234") and the device checks that anti-theft asks before locating.
 */
public final class DeviceCodeChecker {
    public final Context context;

    public DeviceCodeChecker(Context context) {
        this.context = context;
    }

    /**
     * The dashes between the groups may be left out; lower case counts as upper case.
     */
    public static boolean isValidCode(String code) {
        // Surrounding blanks are trimmed first; e.g. "abcdEFGH1234" and "ABCD-EFGH1234" pass,
        // while "ABCD-EFG-1234" fails for its short group.
        return code != null && code.trim().matches("[A-Za-z0-9]{4}-?[A-Za-z0-9]{4}-?[A-Za-z0-9]{4}");
    }

    /**
     * Upper case without dashes and blanks, e.g. "abcd-efgh-1234" gives "ABCDEFGH1234".
     */
    public static String normalize(String code) {
        // A null code throws here; only spaces and dashes are removed, so other characters stay in
        // place.
        return code.toUpperCase(Locale.US).replaceAll("[ -]", "");
    }

    /**
     * Groups of four joined by dashes, e.g. "ABCDEFGH1234" gives "ABCD-EFGH-1234"; null stays null.
     */
    public static String formatWithDashes(String code) {
        if (code == null) {
            return null;
        }
        String normalized = normalize(code);
        StringBuilder formatted = new StringBuilder();
        // Steps in fours; a length not divisible by four leaves a short last group, e.g.
        // "ABCDEFGHIJ" gives "ABCD-EFGH-IJ".
        for (int i = 0; i < normalized.length(); i += 4) {
            if (i > 0) {
                formatted.append('-');
            }
            formatted.append(normalized, i, Math.min(i + 4, normalized.length()));
        }
        return formatted.toString();
    }

    /**
     * True when GPS or network location is switched on.
     */
    public boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        // A missing location service counts as off.
        return locationManager != null
                && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
}

/*
 * Groups the interfaces of the process-wide services; it holds no state, and its private
 * constructor keeps it from being instantiated, so only the nested types are used.
 */
package app.core;

/**
 * The services that ServiceLocator creates once per process.
 */
public final class Services {

    private Services() {
    }

    /**
     * Started by StartupTask once the protection is up.
     */
    public interface PrimaryService {
        void initialize();
    }

    /**
     * Tells the user about an unprotected Wi-Fi network.
     */
    public interface SecondaryService {
        void showWifiWarning(String ssid);
    }

    /**
     * Whether Wi-Fi connections are watched; follows the Wi-Fi warning notification setting.
     */
    public interface ConnectionService {
        void setEnabled(boolean enabled);

        boolean isEnabled();
    }
}

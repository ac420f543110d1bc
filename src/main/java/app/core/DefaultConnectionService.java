/*
 * Keeps a single enabled flag, off at start, that callers switch through setEnabled and read
 * through isEnabled.
 */
package app.core;

/**
 * Holds the on/off state of the Wi-Fi warning; the stored setting itself is kept by
 * FsmsNotification.SHOW_WIFI_WARN_NOTIFICATION.
 */
final class DefaultConnectionService implements Services.ConnectionService {
    /**
     * Volatile, so a write shows on other threads at once.
     */
    private volatile boolean enabled = false;

    @Override
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }
}

/*
 * Names each stored setting and gives it a fixed integer id, exposed through HasId.getValue.
 */
package app.core;

public enum SettingKey implements HasId {
    SETTINGS_VERSION(0),
    APPLICATION_CONTROL_ENABLED(1),
    TIME_LIMITS_ENABLED(2),
    FORCE_REFRESH_APPS(3),
    AD_HOC_TIME(4),
    MALFUNCTION_STATUS(5),
    BLOCK_NEW_APPS(6),
    HAS_APP_CONTROL_CONSENT(7),
    REMOTE_APP_CONTROL_ENABLED(8);

    @Override
    public final int getValue() {
        return value;
    }

    private final int value;

    SettingKey(int value) {
        this.value = value;
    }
}

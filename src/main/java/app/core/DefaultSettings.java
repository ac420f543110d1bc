/*
 * Supplies the initial value for every SettingKey in a SecureStore built on the application
 * context: version 1, ad hoc time 0, new apps blocked, and every other flag off, including app
 * control and time limits.
 */
package app.core;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.HashMap;

final class DefaultSettings extends SecureStore<SettingKey> {
    private static boolean isAppControlEnabledByDefault() {
        return false;
    }

    DefaultSettings() {
        // The anonymous HashMap subclass fills the defaults in its instance initialiser, before
        // the map reaches the SecureStore constructor.
        super(MobileSecurityApplication.getAppContext(), "42c9cb94-d5a8-49a6-82a1-2c158122edbc", new HashMap<SettingKey,Object>() {
            {
                put(SettingKey.SETTINGS_VERSION, 1);
                MobileSecurityApplication.getAppContext();
                isAppControlEnabledByDefault();
                put(SettingKey.APPLICATION_CONTROL_ENABLED, Boolean.FALSE);
                put(SettingKey.TIME_LIMITS_ENABLED, Boolean.FALSE);
                put(SettingKey.FORCE_REFRESH_APPS, Boolean.FALSE);
                put(SettingKey.AD_HOC_TIME, 0);
                put(SettingKey.MALFUNCTION_STATUS, Boolean.FALSE);
                put(SettingKey.BLOCK_NEW_APPS, Boolean.TRUE);
                put(SettingKey.HAS_APP_CONTROL_CONSENT, Boolean.FALSE);
                put(SettingKey.REMOTE_APP_CONTROL_ENABLED, Boolean.FALSE);
            }
        });
    }
}

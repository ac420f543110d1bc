/*
 * A remote setting item whose Integer value comes from
 * FeatureRemoteSettingHandler.parseBinaryValue, carrying the parental-control keys it was built
 * with in auxValues; parseValue reports success only when parsing yields a non-null value.
 */
package app.core;

import com.telteno.ms.settings.remote.FeatureRemoteSettingHandler;
import com.telteno.parentalcontrol.ParentalControlSettings;

public final class RemoteParentalSetting extends FeatureRemoteSettingHandler.RemoteSettingItem<Integer> {
    public ParentalControlSettings.Key[] auxValues;

    public RemoteParentalSetting(ParentalControlSettings.Key... parentalControlKeyArr) {
        this.auxValues = parentalControlKeyArr;
    }

    @Override
    public final boolean parseValue(String str) {
        this.value = FeatureRemoteSettingHandler.parseBinaryValue(str);
        return this.value != null;
    }
}

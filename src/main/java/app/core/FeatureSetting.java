/*
 * Remote setting items, each tagged with the feature flags it belongs to. The base parseValue
 * rejects every value, while AntiTheftSetting accepts a value only when parseBinaryValue returns a
 * non-null result.
 */
package app.core;

import com.telteno.ms.settings.remote.FeatureRemoteSettingHandler;

public class FeatureSetting<E> extends FeatureRemoteSettingHandler.RemoteSettingItem<E> {
	
	public FeatureSettings.FeatureFlag[] features;
	
	FeatureSetting(FeatureSettings.FeatureFlag... features) {
		this.features = features;
	}
	
	public static final class AntiTheftSetting extends FeatureSetting<Integer> {
		
		public AntiTheftSetting() {
			super(FeatureSettings.FeatureFlag.ENABLE_REMOTE_ANTITHEFT);
		}
		
		@Override
		public final boolean parseValue(String value) {
			this.value = FeatureRemoteSettingHandler.parseBinaryValue(value);
			
			return (this.value != null);
		}
	}
	
	@Override
	public boolean parseValue(String value) {
		return false;
	}
}

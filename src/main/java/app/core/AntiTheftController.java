/*
 * A process-wide singleton that switches anti-theft protection on and off and decides which remote
 * commands may run. enableProtection registers the SMS command filter and enables the alarm
 * service component. When either finder resource flag is set, it also disables the settings
 * notifier and registers the ServiceController. disableProtection undoes these steps,
 * unregistering the controller only when alarmActive shows that enable registered it.
 * setSdCardReceiverEnabled toggles the SD card receiver and subscribes this object to notifier
 * changes, which arrive in onChanged and may start a notification activity.
 */
package app.core;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.telteno.antitheft.SoundAlarmService;
import com.telteno.antitheft.receiver.OnSdCardMountedReceiver;
import com.telteno.common.PackageUtility;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.ui.SettingChangedNotificationActivity;

public final class AntiTheftController implements RemoteCommandSender.Listener {
	
	/**
	 * Created in the static initializer, so the application context must already be available when
	 * the class is first loaded.
	 */
	private static AntiTheftController INSTANCE;
	
	static {
		INSTANCE = new AntiTheftController();
	}
	
	private RemoteCommandSender settingsNotifier;
	private SystemInfoHelper deviceController;
	private AntiTheftCommands lockManager;
	public final ContentResolver contentResolver;
	public final Context appContext;
	public boolean initialized;
	private boolean commandsEnabled;
	/**
	 * Set to true only when enableProtection registers the ServiceController, so disableProtection
	 * unregisters only what enable registered.
	 */
	private boolean alarmActive;
	
	private AntiTheftController() {
		super();
		this.settingsNotifier = null;
		this.deviceController = null;
		this.lockManager = null;
		this.initialized = false;
		this.commandsEnabled = false;
		this.alarmActive = false;
		this.appContext = MobileSecurityApplication.getAppContext();
		this.contentResolver = this.appContext.getContentResolver();
	}
	
	public synchronized boolean enableProtection() {
		// Registers the same SmsCommandHandler singleton that disableProtection removes, so both
		// must obtain it through getInstance for the removal to match.
		ProtectionManager.getInstance().getFeatureHelper().addFilter(SmsCommandHandler.getInstance());
		
		ComponentName alarmService = new ComponentName(this.appContext, SoundAlarmService.class);
		PackageManager packageManager = this.appContext.getPackageManager();
		// The current state is read first, so setComponentEnabledSetting runs only on a real
		// change; DONT_KILL_APP keeps the running process alive.
		if (packageManager.getComponentEnabledSetting(alarmService) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
			packageManager.setComponentEnabledSetting(alarmService, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);
		}
		
		ProtectionFeature finder = ProtectionFeature.FINDER;
		// Either of the two finder resource booleans is enough to turn on location handling.
		boolean findLocation = this.appContext.getResources().getBoolean(finder.primaryResId)
				|| this.appContext.getResources().getBoolean(finder.secondaryResId);
		
		if (findLocation) {
			// INSTANCE is this same object, so the lazy notifier is created here if it does not
			// exist yet.
			INSTANCE.getSettingsNotifier().setEnabled(false);
			
			ServiceController.getInstance(this.appContext).register();
			this.alarmActive = true;
		}
		// Always returns true, so callers cannot detect a failure from the result.
		return true;
	}
	
	public synchronized void disableProtection() {
		if (this.alarmActive) {
			ServiceController.getInstance(this.appContext).unregister();
			this.alarmActive = false;
		}
		UserPresentReceiver.unregister(this.appContext);
		
		ComponentName alarmService = new ComponentName(this.appContext, SoundAlarmService.class);
		PackageManager packageManager = this.appContext.getPackageManager();
		// Same change-only check as in enableProtection, this time toward the disabled state.
		if (packageManager.getComponentEnabledSetting(alarmService) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
			packageManager.setComponentEnabledSetting(alarmService, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);
		}
		ProtectionManager.getInstance().getFeatureHelper().removeFilter(SmsCommandHandler.getInstance());
	}
	
	public synchronized FeatureSettings getSettings() {
		return FeatureSettings.getInstance();
	}
	
	public synchronized RemoteCommandSender getSettingsNotifier() {
		// Created on first use; the method is synchronized, so concurrent callers share one
		// instance.
		if (this.settingsNotifier == null)
			this.settingsNotifier = new RemoteCommandSender();
		
		return this.settingsNotifier;
	}
	
	public synchronized AntiTheftPolicy getDeviceController() {
		if (this.deviceController == null)
			this.deviceController = new SystemInfoHelper(this.appContext);
		
		return this.deviceController;
	}
	
	public synchronized AntiTheftCommands getLockManager() {
		if (this.lockManager == null)
			this.lockManager = new AlarmController(this.appContext);
		
		return this.lockManager;
	}
	
	public static AntiTheftController getInstance() {
		return INSTANCE;
	}
	
	public final void setSdCardReceiverEnabled(boolean enable) {
		// In case uninstall is pending, just get out and keep the current
		// setting
		if (!PackageUtility.isUninstallPending()) 
		{
			final String subscriberId;
			
			if (enable) 
			{
				// Listen for setting changes and store the subscriber id if not known yet
				getSettingsNotifier().addListener(this);
				// A subscriber id is stored only while none is stored yet; later enables leave the
				// existing value unchanged.
				if (FeatureSettings.getInstance().getPreviousImsi() == null) 
				{
					subscriberId = DeviceInfo.getSubscriberId(MobileSecurityApplication.getAppContext());
					FeatureSettings.getInstance().setPreviousImsi(subscriberId);
				}
			}
			else
			{
				getSettingsNotifier().removeListener(this);
			}
			ComponentName sdCardReceiver = new ComponentName(this.appContext, OnSdCardMountedReceiver.class);
			PackageManager packageManager = this.appContext.getPackageManager();
			// One target state drives the listener, the component and the ServiceController, so
			// the three stay in step.
			int state = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
			if (packageManager.getComponentEnabledSetting(sdCardReceiver) != state) {
				packageManager.setComponentEnabledSetting(sdCardReceiver, state, PackageManager.DONT_KILL_APP);
			}
			
			if (enable) 
			{
				// This registration leaves alarmActive unchanged; only the disable branch below
				// unregisters it.
				ServiceController.getInstance(this.appContext).register();
			}
			else
			{
				ServiceController.getInstance(this.appContext).unregister();
			}
		}
	}
	
	public final boolean isCommandAllowed(FeatureSettings.CommandType commandType) {
		boolean allowed = false;
		// COMMAND_ALARM always yields true, COMMAND_LOCATE depends on the device code checker, and
		// any type not listed yields false.
		switch (commandType) {
			case COMMAND_LOCATE:
				allowed = new DeviceCodeChecker(this.appContext).isLocationEnabled();
				break;
			
			case COMMAND_LOCK:
			case COMMAND_WIPE:
				AppEnvironment.getInstance();
				// isEmpty on this non-empty literal is false, so the result rests on the
				// notifier's isSufficientPassword; lock and wipe also require device admin to be
				// enabled.
				final boolean commandsPermitted = "https://activation-jp.example/activate/v2/".isEmpty()
						|| getSettingsNotifier().isSufficientPassword();
				
				allowed = DeviceAdminHelper.getInstance().isAdminEnabled() && commandsPermitted;
				break;
			
			case COMMAND_ALARM:
				allowed = true;
				break;
			
			default:
				allowed = false;
		}
		
		return allowed;
	}
	
	@Override
	public final void onChanged(boolean enabled) {
		// Only a change to disabled has an effect. If a finder flag is set, the notification is
		// sent only when COMMAND_LOCK is enabled, and then with feature type 2; with neither flag
		// set it goes out with type 0.
		boolean findLocation = false;
		boolean protectDevice = false;
		int type = 0;
		
		if (!enabled) {
			findLocation = this.appContext.getResources().getBoolean(ProtectionFeature.FINDER.primaryResId);
			protectDevice = this.appContext.getResources().getBoolean(ProtectionFeature.FINDER.secondaryResId);
			if (findLocation || protectDevice) {
				if (!getSettings().getEnabledCommands().contains(FeatureSettings.CommandType.COMMAND_LOCK)) {
					return;
				}
				type = 2;
			}
			
			Intent intent = new Intent(this.appContext, SettingChangedNotificationActivity.class);
			// NEW_TASK is required because startActivity is called on the application context, not
			// on an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("extra_setting_notification_type", 50001);
			intent.putExtra("extra_setting_notification_feature_type", type);
			this.appContext.startActivity(intent);
		}
	}
}

/*
 * Lazily builds and caches one instance of each service, wiring the primary service to the
 * secondary and connection services. All getters synchronize on the locator, so each service is
 * created once. The primary service listens for Wi-Fi state broadcasts. When the device connects
 * to a network whose scan result lists no security marker, it asks the secondary service to post a
 * notification.
 */
package app.core;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.telteno.ms.cyberior.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.FsmsNotification;
import com.telteno.ms.ui.UnknownWifiActivity;

import java.util.List;

public final class ServiceLocator {
    
	private static ServiceLocator instance = null;
	
	private final Context context;
	private Services.ConnectionService connectionService;
	private Services.SecondaryService secondaryService;
	private Services.PrimaryService primaryService;
	
	private ServiceLocator(Context context) { 
		this.context = context;
	}
	
	/**
	 * The locator is always built with the application context.
	 */
	public static synchronized ServiceLocator getInstance() {
		if (instance == null)
			instance = new ServiceLocator(MobileSecurityApplication.getAppContext());
		return instance;
	}
	
	public final synchronized Services.PrimaryService getPrimaryService() {
		if (primaryService == null)
			primaryService = new DefaultPrimaryService(context, getSecondaryService(), getConnectionService());
		return primaryService;
	}
	
	private synchronized Services.SecondaryService getSecondaryService() {
		if (secondaryService == null)
			secondaryService = new DefaultSecondaryService(context);
		return secondaryService;
	}
	
	public final synchronized Services.ConnectionService getConnectionService() {
		if (connectionService == null)
			connectionService = new DefaultConnectionService();
        return connectionService;
	}

	/**
	 * Watches Wi-Fi connections and warns once per network when the device joins one that has no
	 * security (no WEP, WPA, EAP, SAE or OWE in its scan result).
	 */
	static final class DefaultPrimaryService implements Services.PrimaryService {
		private final Context context;
		private final Services.SecondaryService secondaryService;
		private final Services.ConnectionService connectionService;
		private boolean initialized = false;
		/**
		 * BSSID of the network last warned about, so that repeated state broadcasts of one connection
		 * warn only once.
		 */
		String lastWarnedBssid = null;

		DefaultPrimaryService(Context context, Services.SecondaryService secondaryService, Services.ConnectionService connectionService) {
			this.context = context;
			this.secondaryService = secondaryService;
			this.connectionService = connectionService;
		}

		@Override
		public final synchronized void initialize() {
			if (initialized) {
				return;
			}
			initialized = true;
			// The enabled flag is copied from the notification setting only here, when initialize
			// first runs.
			connectionService.setEnabled(FsmsNotification.SHOW_WIFI_WARN_NOTIFICATION.isEnabled());
			context.registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
					if (networkInfo != null && networkInfo.isConnected()) {
						onWifiConnected();
					} else {
						// Any broadcast that is not a connection clears the remembered BSSID, so
						// reconnecting to the same open network warns again.
						lastWarnedBssid = null;
					}
				}
			}, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		}

		final void onWifiConnected() {
			if (!connectionService.isEnabled()) {
				return;
			}
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			// Nothing happens while the service is disabled, when there is no BSSID, or when this
			// BSSID was already warned about.
			if (wifiInfo == null || wifiInfo.getBSSID() == null || wifiInfo.getBSSID().equals(lastWarnedBssid)) {
				return;
			}
			List<ScanResult> scanResults = wifiManager.getScanResults();
			if (scanResults == null) {
				return;
			}
			// Only the scan result with the connected BSSID is checked. If none matches, no
			// warning is shown and the BSSID is not remembered, so a later broadcast can retry.
			for (ScanResult scanResult : scanResults) {
				if (wifiInfo.getBSSID().equals(scanResult.BSSID)) {
					if (isOpen(scanResult.capabilities)) {
						lastWarnedBssid = scanResult.BSSID;
						secondaryService.showWifiWarning(scanResult.SSID);
					}
					return;
				}
			}
		}

		/**
		 * Open means none of the markers appears: "[WPA2-PSK-CCMP][ESS]" contains PSK and is not
		 * open, "[ESS]" is open, and null capabilities count as open.
		 */
		static boolean isOpen(String capabilities) {
			String[] securities = { "WEP", "PSK", "EAP", "SAE", "OWE" };
			for (String security : securities) {
				if (capabilities != null && capabilities.contains(security)) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Posts the Wi-Fi warning on its own channel; tapping it opens UnknownWifiActivity.
	 */
	static final class DefaultSecondaryService implements Services.SecondaryService {
		/**
		 * The same id replaces an earlier warning that is still shown.
		 */
		static final int WIFI_WARNING_ID = -53;

		private final Context context;

		DefaultSecondaryService(Context context) {
			this.context = context;
		}

		@Override
		public final void showWifiWarning(String ssid) {
			NotificationHelper helper = new NotificationHelper(context);
			NotificationData data = new NotificationData();
			data.channelId = NotificationHelper.CHANNEL_WIFI_WARNING;
			data.title = context.getString(R.string.notification_wifi_warning_title);
			data.text = context.getString(R.string.notification_wifi_warning_text, ssid);
			data.ticker = data.title;
			Intent intent = new Intent(context, UnknownWifiActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent each time. The
			// new-task flag is needed to start an activity from the application context.
			data.contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			helper.notificationManager.notify(WIFI_WARNING_ID, helper.buildNotification(data));
		}
	}
}

/*
 * Assembles the server address and the URL-encoded form fields for each update request type.
 * buildUrl takes the address from product settings received from the server, or from the stored
 * update information, or from a fixed default, and rewrites activation addresses to HTTPS with an
 * explicit port. buildParams picks the fields for each type and hands activation and update
 * requests to buildActivationParams, which adds device, locale, account and anti-theft status
 * data. It then passes the fields through encodeParams. The public fields avsIdCode,
 * productSettings and apiVersion are read at build time, so callers set them beforehand.
 */
package app.core;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import com.telteno.common.PackageUtility;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FSMSPasswordUtility;
import com.telteno.ms.settings.FsmsUpdateInformation;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.AbstractCollection;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;

/**
 * Builds the requests sent to the update server.
 *
 * {@link #buildUrl} builds the server address of a request and {@link #buildParams} builds its URL-encoded
 * parameters.
 */
public final class UpdateRequestBuilder {
	/**
	 * Application context.
	 */
	public Context context = null;

	/**
	 * The version of Hydra
	 */
	private String hydraVersion = "";

	/**
	 * The AVS id code used by activation requests.
	 */
	public String avsIdCode = null;

	/**
	 * Product settings received from the update server, keyed by setting name.
	 */
	public Hashtable<String, String> productSettings = null;

	/**
	 * A version of the promotion messaging api. Set from the outside.
	 */
	public String apiVersion = "";

	/**
	 * Constructs an update request builder.
	 *
	 * @param context
	 *            The context
	 */
	public UpdateRequestBuilder(Context context) {
		this.context = context;
	}

	/**
	 * Returns an empty string for types with no case here.
	 */
	public final String buildUrl(MessageType requestType) {
		StringBuilder buffer = new StringBuilder("");
		String activationUrl = null;
		String updateUrl = null;

		switch (requestType) {
		case mmtActivate:
		case mmtLongKeyActivate:
		case mmtUpdate:
		case mmtUpdateGetCCRCredentials:
		case mmtActivateKeyAccept:
		case mmtUpdateKeyAccept:
			// Plain activations skip the acceptance URL of the product settings and take the
			// stored update information's address; without one they fall back to the default
			// server below.
			if (requestType != MessageType.mmtActivate && requestType != MessageType.mmtLongKeyActivate) {
				if (null != productSettings) {
					activationUrl = productSettings.get("avupdate_product_license_information_acceptance");
				}
			}

			if (activationUrl == null || 0 == activationUrl.length()) {
				activationUrl = FsmsUpdateInformation.getInstance(context).getValue(18);
			}

			if (null != activationUrl && 0 < activationUrl.length()) {
				activationUrl = activationUrl.replace("https://", "");
				if (-1 == activationUrl.indexOf(':')) {
					if (-1 == activationUrl.indexOf('/')) {
						activationUrl = "https://" + activationUrl + ":" + Integer.valueOf(443).toString();
					} else {
						// replaceFirst puts the port before the first slash, which is the end of
						// the host part.
						activationUrl = "https://" + activationUrl.replaceFirst("/", ":443/");
					}
				} else {
					activationUrl = "https://" + activationUrl;
				}
				buffer.append(activationUrl);
			} else {
				// Fixed default server on port 443, used when neither source holds an address.
				buffer.append("https://");
				buffer.append("updates.vendor.example");
				buffer.append(":");
				buffer.append(Integer.valueOf(443).toString());
				buffer.append("/");
				buffer.append("avs-web/AVS");
			}
			break;

		case mmtSoftwareDownload:
			// Needs productSettings set; the stored value is used as the whole address, as is the
			// promotion URL below.
			buffer.append(productSettings.get("avupdate_product_software_filename"));
			break;

		case mmtPromotionMessage:
			buffer.append(productSettings.get("avupdate_services_promotionmessaging_url"));
			break;

		case mmtAntitheftResponseMessage:
			// Product settings come first; the stored update information is the fallback when that
			// value is absent or empty.
			if (null != productSettings) {
				updateUrl = productSettings.get("avupdate_services_anti-theft_response_responseurl");
			}
			if (null == updateUrl || 0 == updateUrl.length()) {
				String updateUrl1 = FsmsUpdateInformation.getInstance(context).getValue(26);
				updateUrl = updateUrl1;
			}
			buffer.append(updateUrl);
			break;

		// These three types take their address from the stored update information alone.
		case mmtRemoteSettingsDownload:
			buffer.append(FsmsUpdateInformation.getInstance(context).getRemoteSettingsUrl());
			break;

		case mmtRemoteSettingsResponse:
			buffer.append(FsmsUpdateInformation.getInstance(context).getRemoteSettingsResponseUrl());
			break;
		case mmtSendGoogleCloudClientId:
			buffer.append(FsmsUpdateInformation.getInstance(context).getCloudMessagingUrl());
			break;
		case mmtAntitheftReset:
			// Without product settings, the stored update information supplies the reset address.
			if (productSettings == null) {
				buffer.append(FsmsUpdateInformation.getInstance(context).getValue(32));
			} else {
				buffer.append(productSettings.get("avupdate_services_anti-theft_response_reseturl"));
			}
		default:
			break;
		}
		return buffer.toString();
	}

	/**
	 * Returns a new table with URL-encoded values; the four activation and update types share
	 * buildActivationParams.
	 */
	public final Hashtable<String, String> buildParams(MessageType requestType) throws UnsupportedEncodingException {
		Hashtable<String, String> params = null;
		switch (requestType) {
		case mmtActivate:
		case mmtLongKeyActivate:
		case mmtUpdate:
		case mmtUpdateGetCCRCredentials:
			params = buildActivationParams(requestType);
			break;

		case mmtPromotionMessage:
			params = new Hashtable<String, String>();
			params.put("AVS_ID_CODE", FsmsUpdateInformation.getInstance(context).getVersion());
			params.put("API_VERSION", apiVersion);
			String language = "en";
			// The language is the default locale's text form, such as en_US, with en as the
			// fallback.
			if (null != Locale.getDefault() && null != Locale.getDefault().toString()) {
				language = Locale.getDefault().toString();
			}
			params.put("DEV_LANG", language);
			params.put("AV_LANG", language);
			break;

		case mmtActivateKeyAccept:
		case mmtUpdateKeyAccept:
			params = new Hashtable<String, String>();
			params.put("PLATFORM", getPlatformName());
			String key = FsmsUpdateInformation.getInstance(context).getDescription();
			switch (requestType) {
			case mmtUpdateKeyAccept:
				params.put("KEY", key);
				break;
			case mmtActivateKeyAccept:
				// The activation variant sends an empty KEY, and the update variant sends the
				// stored key.
				params.put("KEY", "");
				break;
			default:
				break;
			}
			// Needs productSettings set beforehand.
			params.put("NEW_KEY", productSettings.get("avupdate_product_license_information_key"));
			String deviceId = DeviceInfo.getDeviceId(context);
			// Hashtable rejects null values, so a missing device id is sent as an empty string.
			if (null == deviceId) {
				deviceId = "";
			}
			params.put("IMEI", deviceId);
			break;

		case mmtSoftwareDownload:
			params = new Hashtable<String, String>();
			params.put("PLATFORM", getPlatformName());
			params.put("KEY", FsmsUpdateInformation.getInstance(context).getDescription());
			String subscribeId = DeviceInfo.getDeviceId(context);
			// Here the IMEI field is left out instead when no device id is available.
			if (subscribeId != null) {
				params.put("IMEI", subscribeId);
			}
			break;

		case mmtRemoteSettingsDownload:
			params = new Hashtable<String, String>();
			FsmsUpdateInformation fui = FsmsUpdateInformation.getInstance(context);
			params.put("KEY", fui.getDescription());
			params.put("FILE_ID", fui.getRemoteSettingsFileId());
			break;
		default:
			break;

		}
		return encodeParams(params);
	}

	/**
	 * URL-encodes the parameter values as UTF-8.
	 *
	 * @param params
	 *            The params to be encoded
	 * @return The UTF-8 url-encoded parameters
	 * @throws UnsupportedEncodingException
	 *             Thrown if UTF-8 is not supported
	 */
	public static Hashtable<String, String> encodeParams(Hashtable<String, String> params)
			throws UnsupportedEncodingException {
		// Writes into a new table and leaves params unchanged; keys are not encoded. For example
		// 'a b&c' becomes 'a+b%26c'.
		Hashtable<String, String> encodedParams = new Hashtable<String, String>();
		Set<String> keys = params.keySet();
		for (String key : keys) {
			String tmpStr = params.get(key);
			encodedParams.put(key, URLEncoder.encode(tmpStr, "UTF-8"));
		}
		return encodedParams;
	}

	/**
	 * KEY and AVS_ID_CODE vary by request type; the device, locale, version and status fields are
	 * built the same way for all four types.
	 */
	private Hashtable<String, String> buildActivationParams(MessageType requestType) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("PLATFORM", getPlatformName());
		FsmsUpdateInformation fui = FsmsUpdateInformation.getInstance(context);
		String version = fui.getVersion();
		String key = fui.getDescription();

		// Update and CCR requests send the stored key, long-key activation sends avsIdCode, and
		// plain activation sends an empty key.
		switch (requestType) {
		case mmtUpdate:
			params.put("KEY", key);
			break;

		case mmtLongKeyActivate:
			params.put("KEY", avsIdCode);
			break;

		case mmtActivate:
			params.put("KEY", "");
			break;

		case mmtUpdateGetCCRCredentials:
			params.put("KEY", key);
			params.put("CCR_GET_CREDENTIALS", "");
			break;

		default:
			break;
		}

		String deviceId = DeviceInfo.getDeviceId(context);
		if (null == deviceId) {
			deviceId = "";
		}
		params.put("IMEI", deviceId);

		// Plain activation sends the new avsIdCode plus the stored id code as the previous one
		// when present; long-key activation sends an empty id code.
		switch (requestType) {
		case mmtUpdate:
		case mmtUpdateGetCCRCredentials:
			params.put("AVS_ID_CODE", version);
			break;

		case mmtActivate:
			params.put("AVS_ID_CODE", avsIdCode);
			// Add previous AVS id code when doing activation

			if (null != version) {
				params.put("PREV_AVS_ID_CODE", version);
			}
			break;

		case mmtLongKeyActivate:
			params.put("AVS_ID_CODE", "");
			break;

		default:
			break;
		}

		String imsi = "";
		// A null subscriber id is sent as an empty IMSI.
		if (null != DeviceInfo.getSubscriberId(context)) {
			imsi =DeviceInfo.getSubscriberId(context);
		}
		params.put("IMSI", imsi);

		String deviceModel = Build.MODEL;
		if (null != deviceModel && 0 < deviceModel.length()) {
			// Spaces become underscores, so a model 'A B' is sent as 'A_B'.
			params.put("DEVICE_ID", deviceModel.replace(' ', '_'));
		}

		String OSVersion = Build.VERSION.RELEASE;
		if (null != OSVersion && 0 < OSVersion.length()) {
			params.put("OS", OSVersion);
		}

		String buildFirmw = Build.ID;
		if (null != buildFirmw && 0 < buildFirmw.length()) {
			params.put("FIRMW", buildFirmw);
		}

		String language = "en";

		if (null != Locale.getDefault() && null != Locale.getDefault().toString()) {
			language = Locale.getDefault().toString();
		}

		params.put("DEV_LANG", language);
		params.put("AV_LANG", language);
		params.put("AV_VER", PackageUtility.getAppVersionName(context));
		String hydraVersionLocal = hydraVersion;

		// HYDRA_VER is sent only when hydraVersion is non-empty.
		if (null != hydraVersionLocal && false == hydraVersionLocal.equals("")) {
			params.put("HYDRA_VER", hydraVersionLocal);
		}

		try {
			AppEnvironment.getInstance();
			params.put("CLIENT_TYPE", "0");
		} catch (Resources.NotFoundException e) {
			// the client type is left out when the resource is missing
		}

		String email = ApplicationSettings.loadCache().getString(ApplicationSettings.Key.EMAIL_ADDRESS);
		// Left out when no e-mail address is cached.
		if (null != email) {
			params.put("EMAIL_ADDRESS", email);
		}

		// The anti-theft bit mask from getAtStatus, sent as decimal text.
		int atStatus = getAtStatus(context, AntiTheftController.getInstance(), DeviceAdminHelper.getInstance().isAdminEnabled());
		params.put("AT_STATUS", Integer.toString(atStatus));

		return params;
	}

	/**
	 * Gets the anti-theft status as a bit mask:
	 *
	 * <ul>
	 * <li>1: alarm command enabled and allowed</li>
	 * <li>2: locate command enabled and allowed</li>
	 * <li>4: location enabled</li>
	 * <li>8: settings notifier active</li>
	 * <li>16: lock command enabled and allowed, or, when the finder feature is not available, device admin</li>
	 * <li>32: password set</li>
	 * </ul>
	 *
	 * @param context
	 *            Application context
	 * @param at
	 *            The anti-theft controller
	 * @param isAdmin
	 *            Whether the app is Device Admin
	 * @return Integer value representation
	 */
	private static int getAtStatus(Context context, AntiTheftController at, boolean isAdmin) {
		// Each bit is added with += at most once, so the sum equals the OR of the set bits.
		// Example: finder available and enabled, locate and lock allowed, location on and a
		// password set gives 2 + 16 + 4 + 32 = 54.
		int status = 0;
		boolean locationEnabled = new DeviceCodeChecker(at.appContext).isLocationEnabled();
		ProtectionFeature finder = ProtectionFeature.FINDER;
		// When neither finder resource flag is set, bit 16 reflects device admin instead of the
		// lock command; when the finder is available but not enabled, no command bits are set.
		if (!context.getResources().getBoolean(finder.primaryResId)
				&& !context.getResources().getBoolean(finder.secondaryResId)) {
			if (isAdmin) {
				status += 16;
			}
		} else if (ProtectionFeature.FINDER.isEnabled(context)) {
			FeatureSettings settings = at.getSettings();
			AbstractCollection<FeatureSettings.CommandType> enabled = settings.getEnabledCommands();

			if (!enabled.contains(FeatureSettings.CommandType.COMMAND_LOCATE) || !at.isCommandAllowed(FeatureSettings.CommandType.COMMAND_LOCATE)) {
				status = 0;
			} else {
				status = 2;
			}

			if (!enabled.contains(FeatureSettings.CommandType.COMMAND_ALARM) || !at.isCommandAllowed(FeatureSettings.CommandType.COMMAND_ALARM)) {
			} else {
				status += 1;
			}

			if (!enabled.contains(FeatureSettings.CommandType.COMMAND_LOCK) || !at.isCommandAllowed(FeatureSettings.CommandType.COMMAND_LOCK)) {
			} else {
				status += 16;
			}
		}

		if (locationEnabled) {
			status += 4;
		}

		// Bit 8 comes from the settings notifier's isSufficientPassword check.
		if (at.getSettingsNotifier().isSufficientPassword()) {
			status += 8;
		}

		if (FSMSPasswordUtility.hasPassword()) {
			status += 32;
		}

		return status;
	}

	private static String getPlatformName() {
		// For SDK level 33 this yields 'UAnd33_MS_CYBERIOR'.
		return new StringBuilder("UAnd").append(Build.VERSION.SDK_INT).append("_MS").append("_CYBERIOR").toString();
	}
}

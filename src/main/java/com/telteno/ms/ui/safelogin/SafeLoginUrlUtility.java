/*
 * Builds the URLs that the sign-in web flow opens, and reads the query parameters of the URLs it
 * returns. buildActivationUrl builds an activation address whose path and query depend on the
 * SafeLoginState, the intent extras and the settings cache. buildFeatureQuery produces a separate
 * bare query string. The other static helpers each parse a returned URL: error and abort checks, a
 * credential check, and two parsers that turn query parameters into maps keyed by settings keys
 * for the caller to store. No method keeps state between calls.
 */
package com.telteno.ms.ui.safelogin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettings.Key;
import com.telteno.ms.ui.UiHelper;
import com.telteno.ms.ui.safelogin.SafeLoginCommon.SafeLoginState;

import java.util.HashMap;

import app.core.CacheMigrator;
import app.core.AppEnvironment;
import app.core.DeviceCodeChecker;
import app.core.DeviceInfo;
import app.core.ProtectionManager;
import app.core.SettingKey;
import app.core.SecureStore;

class SafeLoginUrlUtility {
  /**
   * Adds the app's language parameters to the fixed home page address through UiHelper, then
   * parses it and prints it back as a Uri string.
   */
  static String getHomePageUrl() {
    return Uri.parse(UiHelper.appendLanguageParams("https://dss.partner.example/")).toString();
  }

  /**
   * Builds the path from the brand, a page for the state, "post" and an empty segment, so the path
   * ends in a slash, and then adds the query parameters below. For example, STATE_SWITCH_USER
   * gives partner/select_profile/post/ plus either a user_client_uuid or a license_hint parameter.
   */
  static String buildActivationUrl(
      Intent intent,
      SafeLoginState state,
      Context context,
      String sessionId) {

    Uri.Builder builder = Uri.parse("https://activation.vendor.example/activate/v2/").buildUpon();
    // Keeps the scheme the base string parsed to, and falls back to https only if it had none.
    String scheme = builder.build().getScheme();
    builder.scheme(scheme != null ? scheme : "https");
    String brand = "partner";

    if (!brand.isEmpty()) {
      builder.appendPath(brand);
      String page = null;
      // STATE_SHOW_HOMEPAGE has no case here, so page would stay null; getStartUrl only passes the
      // four sign-in states to this method.
      switch (state) {
        case STATE_LOGIN:
          page = "provision_license";
          break;
        case STATE_UPGRADE:
        case STATE_UPGRADE_TO_GET_CCR_CREDENTIALS:
          page = "upgrade";
          break;
        case STATE_SWITCH_USER:
          page = "select_profile";
          break;
      }
      builder.appendPath(page);
      builder.appendPath("post");
      builder.appendPath("");
      // Upgrade and switch states identify the existing client: the stored client UUID when it is
      // present, otherwise the stored activation code, reformatted with dashes, sent as a license
      // hint. Plain login sends neither.
      if ((state == SafeLoginState.STATE_UPGRADE)
          || (state == SafeLoginState.STATE_SWITCH_USER)
          || (state == SafeLoginState.STATE_UPGRADE_TO_GET_CCR_CREDENTIALS)) {

        SecureStore cache = ApplicationSettings.loadCache();
        String uuid = cache.getString(Key.CCR_CLIENT_UUID);

        if (!TextUtils.isEmpty(uuid)) {
          builder.appendQueryParameter("user_client_uuid", uuid);
        } else {
          String activationCode = cache.getString(Key.SAFE_ACTIVATION_CODE);
          String formattedCode = DeviceCodeChecker.formatWithDashes(activationCode);
          builder.appendQueryParameter("license_hint", formattedCode);
        }
      }

      builder.appendQueryParameter("client_os", "mob-android");
      // The view model's per-session id becomes the host of the redirect URL; String.valueOf turns
      // a null id into the text "null" rather than throwing.
      String datacenter = "https://".concat(String.valueOf(sessionId));
      builder.appendQueryParameter("redirect_url", datacenter);
      builder.appendQueryParameter("product_category", "SECURITY");
      builder.appendQueryParameter("locale", CacheMigrator.getLocale(context));

      // Both intent extras are optional: the create-account flag defaults to false, and a missing
      // or empty attribution id is left out.
      if (intent.getBooleanExtra("safe.create.account", false)) {
        builder.appendQueryParameter("initial_view", "create_account");
      }

      String attributionId = intent.getStringExtra("safe.attribution.id");
      if (!TextUtils.isEmpty(attributionId)) {
        builder.appendQueryParameter("attribution_id", attributionId);
      }

      // The referrer is forwarded only on first login, never on upgrade or profile switch.
      if (state == SafeLoginState.STATE_LOGIN) {
        String referrer = intent.getStringExtra("safe.referrer");
        if (!TextUtils.isEmpty(referrer)) {
          builder.appendQueryParameter("referrer", referrer);
        }
      }

      builder.appendQueryParameter("device_name", DeviceInfo.getBluetoothName());
      builder.appendQueryParameter("show_name_device", "false");
      // Parenting features are supported when the client API endpoint is configured.
      AppEnvironment.getInstance();
      // The flag follows whether the endpoint template literal is empty; the literal is non-empty,
      // so the value sent is "true".
      builder.appendQueryParameter(
          "digiparenting_supported",
          ("https://%1$s.gateway.vendor.example/cosmos/client-api/v3/clients/me/products/safe"
                      .isEmpty()
                  ? 0
                  : 1)
              != 0
              ? "true"
              : "false");
      return builder.build().toString();
    }

    return null;
  }

  /**
   * Builds only a query string. A Uri.Builder with no scheme, authority or path prints as "?"
   * followed by the encoded parameters, and replace strips that "?", giving for example
   * supported_features=%5B%22APP_CONTROL%22%5D. On upgrade, app control is also listed as upgraded
   * while the feature store has no app-control consent.
   */
  static String buildFeatureQuery(SafeLoginState state) {
    Uri.Builder builder = new Uri.Builder();
    builder.appendQueryParameter("supported_features", "[\"APP_CONTROL\"]");
    if (state == SafeLoginState.STATE_UPGRADE) {
      if (!ProtectionManager.getInstance()
          .getFeatureStore()
          .isSettingEnabled(SettingKey.HAS_APP_CONTROL_CONSENT)) {
        builder.appendQueryParameter("upgraded_features", "[\"APP_CONTROL\"]");
      }
    }

    return builder.toString().replace("?", "");
  }

  /**
   * Compares ignoring case. getAuthority includes any port or user info, so those must match too.
   */
  static boolean hasAuthority(String url, String authority) {
    return Uri.parse(url).getAuthority().equalsIgnoreCase(authority);
  }

  /**
   * Yields a description only when the URL also carries error_code, so an error_description on its
   * own reads as no error.
   */
  static String getErrorDescription(String uri) {
    Uri currentUri = Uri.parse(uri);
    return currentUri.getQueryParameter("error_code") != null
        ? currentUri.getQueryParameter("error_description")
        : null;
  }

  static String getErrorCode(String uri) {
    return Uri.parse(uri).getQueryParameter("error_code");
  }

  /**
   * Null-safe; matches "aborted" in any letter case.
   */
  static boolean isAbortedMessage(String uri) {
    String message = Uri.parse(uri).getQueryParameter("message");
    return (message != null) && message.equalsIgnoreCase("aborted");
  }

  /**
   * Both the client uuid and the secret must be non-empty; one alone gives false.
   */
  static boolean hasClientCredentials(String uri) {
    Uri parsedUri = Uri.parse(uri);
    return !TextUtils.isEmpty(parsedUri.getQueryParameter("user_client_uuid"))
        && !TextUtils.isEmpty(parsedUri.getQueryParameter("user_client_secret"));
  }

  /**
   * Always returns a one-entry map. Consent is true only when device_data_consented equals
   * APP_CONTROL ignoring case, so a missing value or a value such as APP_CONTROL,OTHER stores
   * false.
   */
  static HashMap<SettingKey, Object> parseConsentData(String uri) {
    Uri parsedUri = Uri.parse(uri);
    HashMap<SettingKey, Object> settings = new HashMap<>();
    String dataConsented = parsedUri.getQueryParameter("device_data_consented");
    boolean appControl = (dataConsented != null) && dataConsented.equalsIgnoreCase("APP_CONTROL");
    settings.put(SettingKey.HAS_APP_CONTROL_CONSENT, appControl);

    return settings;
  }

  /**
   * Client uuid and secret are added whenever present, and the two sign-in flags are always set.
   * In the credential-only upgrade state nothing else is read; in other states the license fields
   * must pass the check below, or an empty map is returned instead.
   */
  static HashMap<Key, Object> parseLoginParameters(String url, SafeLoginState state) {
    HashMap<Key, Object> params = new HashMap<>();

    AppEnvironment.getInstance();
    // True because the endpoint template literal is non-empty, so both sign-in flags are stored as
    // true.
    boolean isRacInitialized =
        !"https://%1$s.gateway.vendor.example/cosmos/client-api/v3/clients/me/products/safe"
            .isEmpty();

    Uri parsedUrl = Uri.parse(url);
    String ccrUuid = parsedUrl.getQueryParameter("user_client_uuid");
    String ccrPassword = parsedUrl.getQueryParameter("user_client_secret");

    if (ccrUuid != null) {
      params.put(Key.CCR_CLIENT_UUID, ccrUuid);
    }

    if (ccrPassword != null) {
      params.put(Key.CCR_CLIENT_PASSWORD, ccrPassword);
    }

    params.put(Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING, isRacInitialized);
    params.put(Key.HAS_SIGNED_IN_TO_SAFE_REMOTE_APP_CONTROL, isRacInitialized);

    if (state != SafeLoginState.STATE_UPGRADE_TO_GET_CCR_CREDENTIALS) {
      String activationCode = parsedUrl.getQueryParameter("shared_secret");
      String userId = parsedUrl.getQueryParameter("user_uuid");
      String licenseId = parsedUrl.getQueryParameter("license_uuid");
      String profileName = parsedUrl.getQueryParameter("profile_name");
      String profileType = parsedUrl.getQueryParameter("profile_user_type");
      String deviceName = parsedUrl.getQueryParameter("device_name");

      // User and license ids are needed in every state; the shared secret may be missing only on
      // upgrade or profile switch. For example, a login URL with user_uuid and license_uuid but no
      // shared_secret fails this check.
      if (userId != null
          && licenseId != null
          && (activationCode != null
              || activationCode == null
                  && (state == SafeLoginState.STATE_UPGRADE
                      || state == SafeLoginState.STATE_SWITCH_USER))) {

        if (activationCode != null) {
          String normalizedCode = UiHelper.normalizeActivationCode(activationCode);
          params.put(Key.SAFE_ACTIVATION_CODE, normalizedCode);
        }

        // Switching profile asks the caller to clear browsing history.
        if (state == SafeLoginState.STATE_SWITCH_USER) {
          params.put(Key.SHOULD_CLEAR_BROWSING_HISTORY, Boolean.TRUE);
        }

        params.put(Key.SAFE_LICENSE_UUID, licenseId);
        params.put(Key.SAFE_USER_UUID, userId);

        if (profileName != null) {
          params.put(Key.SAFE_PROFILE_NAME, profileName);
        }

        if (profileType != null) {
          // Stores whether the profile type is CHILD, ignoring case; any other value stores false.
          params.put(Key.IS_SAFE_USER_PROFILE_TYPE_CHILD, profileType.equalsIgnoreCase("CHILD"));
        }

        if (deviceName != null) {
          params.put(Key.SAFE_DEVICE_NAME, deviceName);
        }
      } else {
        // A failed check returns an empty map, which also drops the client credentials gathered
        // above.
        Object[] args = new Object[] {activationCode, userId, licenseId};
        return new HashMap<>();
      }
    }

    return params;
  }
}

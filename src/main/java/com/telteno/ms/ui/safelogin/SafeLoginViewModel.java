/*
 * Holds the sign-in screen's state: live data for UI state and app icons, the JavaScript bridge
 * that feeds app icons, and a random session id made once per view model. The owner must set state
 * and intent before calling getStartUrl, which picks the activation URL or the home page from the
 * state. onCleared stops the bridge's executor when the view model is discarded; the static
 * handleCredentialUrl works on a returned URL on its own.
 */
package com.telteno.ms.ui.safelogin;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.content.Intent;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettings.Key;
import com.telteno.ms.ui.safelogin.SafeLoginCommon.SafeLoginState;
import com.telteno.ms.ui.safelogin.SafeLoginCommon.UiState;

import java.util.UUID;

import app.core.AppEnvironment;
import app.core.SecureStore;
import app.core.ProtectionManager;

public class SafeLoginViewModel extends AndroidViewModel {
  MutableLiveData<UiState> uiStateLiveData;
  MutableLiveData<AppIconResponseData> appIconLiveData;
  RACJavaScriptInterface jsInterface;

  SafeLoginState state;
  int pendingCount;
  Intent intent;

  private Context appContext;
  /**
   * Random UUID used as the redirect host in the activation URL, so each view model instance sends
   * a different value.
   */
  String sessionId;

  public SafeLoginViewModel(Application application) {
    super(application);
    appContext = application.getApplicationContext();
    uiStateLiveData = new MutableLiveData<>();
    appIconLiveData = new MutableLiveData<>();
    jsInterface = new RACJavaScriptInterface(appIconLiveData);
    sessionId = UUID.randomUUID().toString();
  }

  /**
   * shutdownNow interrupts any running bridge work; the executor and callback references are then
   * cleared on the bridge.
   */
  @Override
  public final void onCleared() {
    RACJavaScriptInterface racInterface = jsInterface;
    racInterface.executor.shutdownNow();
    racInterface.executor = null;
    racInterface.callback = null;
  }

  /**
   * Returns null if the state matches no case; a null state throws as soon as the switch reads it.
   */
  final String getStartUrl() {
    String startUrl = null;

    switch (state) {
      case STATE_LOGIN:
      case STATE_UPGRADE:
      case STATE_SWITCH_USER:
      case STATE_UPGRADE_TO_GET_CCR_CREDENTIALS:
        startUrl = SafeLoginUrlUtility.buildActivationUrl(intent, state, appContext, sessionId);
        break;
      case STATE_SHOW_HOMEPAGE:
        startUrl = SafeLoginUrlUtility.getHomePageUrl();
        break;
    }
    return startUrl;
  }

  /**
   * When the URL carries both client credentials and the cache does not yet record a digital
   * parenting sign-in, every feature setting is cleared with resetAll. The endpoint check is
   * always true here because the literal is non-empty.
   */
  static void handleCredentialUrl(String url) {
    if (SafeLoginUrlUtility.hasClientCredentials(url)) {
      SecureStore cache = ApplicationSettings.loadCache();
      AppEnvironment.getInstance();
      boolean isRacInitialized =
          !"https://%1$s.gateway.vendor.example/cosmos/client-api/v3/clients/me/products/safe"
              .isEmpty();
      if (isRacInitialized
          && !cache.getBoolean(Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)) {
        ProtectionManager.getInstance().getFeatureStore().resetAll();
      }
    }
  }
}

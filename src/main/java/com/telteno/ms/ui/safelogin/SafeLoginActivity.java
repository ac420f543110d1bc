/*
 * Hosts a web-based sign-in flow in a WebView and turns the redirect it ends on into stored
 * settings and the next screen. onCreate picks a SafeLoginState once per view model from intent
 * extras and stored activation data, then creates the web view at once or one second later through
 * the Handler. The WebViewClient watches page starts; a URL on the session authority is parsed for
 * an error, an abort, or credentials, consent features and login parameters, and the outcome is
 * published as a UiState on the view model's LiveData. The observer registered in onCreate
 * finishes the activity, starts the next one, or hands the state to applyUiState, which switches
 * between the loading/error overlay and the page container.
 */
package com.telteno.ms.ui.safelogin;

import android.annotation.SuppressLint;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.DigitalParentingActivationActivity;
import com.telteno.ms.ui.UiHelper;
import com.telteno.ms.ui.WelcomeScreenActivity;
import com.telteno.ms.ui.tutorial.TutorialActivity;

import java.util.HashMap;
import java.util.Locale;

import app.core.AppEnvironment;
import app.core.CosmosUpstream;
import app.core.ProtectionManager;
import app.core.SettingKey;

public class SafeLoginActivity extends FragmentActivity implements View.OnClickListener, Handler.Callback {
    /**
     * Obtained through ViewModelProviders, so its state, sessionId and pendingCount outlive a
     * configuration change while the activity and web view are recreated.
     */
    private SafeLoginViewModel viewModel;
    /**
     * Last state passed to applyUiState; the WebViewClient callbacks read it to keep an error
     * overlay in place.
     */
    private SafeLoginCommon.UiState uiState;
    /**
     * Runs the delayed create and destroy steps on the main thread; this activity is its callback,
     * so messages arrive in handleMessage.
     */
    private Handler handler;
    private boolean showHomePage;
    private boolean createAccount;
    private FrameLayout container;
    /**
     * Null until createWebView runs and again after it is destroyed, so every use checks it first.
     */
    WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UiHelper.lockOrientationIfSmallScreen(this);
        setContentView(R.layout.safe_login_activity);

        final SafeLoginActivity activity = this;

        handler = new Handler(this);

        findViewById(R.id.close_button).setOnClickListener(this);
        container = (FrameLayout)findViewById(R.id.safe_auth_layout);
        createAccount = getIntent().getBooleanExtra("safe.create.account", false);
        showHomePage = getIntent().getBooleanExtra("safe.show.home", false);
        // The view model is also the source of the start URL, the JavaScript interface and the app
        // icon LiveData used in createWebView.
        viewModel = ViewModelProviders.of(this).get(SafeLoginViewModel.class);
        viewModel.intent = getIntent();
        // Only a fresh view model has no state, so the flow is chosen once and a rotated activity
        // keeps the state it started with.
        if (viewModel.state == null) {
            if (viewModel.intent.getBooleanExtra("safe.show.home", false)) {
                viewModel.state = SafeLoginCommon.SafeLoginState.STATE_SHOW_HOMEPAGE;
            } else if (viewModel.intent.getBooleanExtra("safe.switchuser", false)) {
                viewModel.state = SafeLoginCommon.SafeLoginState.STATE_SWITCH_USER;
            } else {
                AppEnvironment.getInstance();
                // An activation counts as present when a default one exists or a non-empty code is
                // cached; either leads to an upgrade flow, otherwise a plain login.
                if (AppEnvironment.hasDefaultActivation()
                        || !TextUtils.isEmpty(ApplicationSettings.loadCache().getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE))) {
                    AppEnvironment.getInstance();
                    // Without a products endpoint the upgrade only fetches the CCR credentials
                    if ("https://%1$s.gateway.example/client-api/v3/clients/me/products/app".isEmpty()) {
                        viewModel.state = SafeLoginCommon.SafeLoginState.STATE_UPGRADE_TO_GET_CCR_CREDENTIALS;
                    } else {
                        viewModel.state = SafeLoginCommon.SafeLoginState.STATE_UPGRADE;
                    }
                } else {
                    viewModel.state = SafeLoginCommon.SafeLoginState.STATE_LOGIN;
                }
            }
        }
        // LOADING_PAGE and SHOW_PAGE never arrive here because they are applied directly; the
        // remaining states either leave the activity or reach applyUiState.
        viewModel.uiStateLiveData.observe(this, new Observer() {
            @Override
            public void onChanged(Object value) {
                SafeLoginCommon.UiState state = (SafeLoginCommon.UiState) value;
                if (state != null) {
                    switch (state) {
                        case STATE_FINISH_UI:
                            activity.finish();
                            break;
                        case STATE_START_DIGIPARENTING_ACTIVATION_FINISH_UI:
                            activity.startActivity(new Intent(getApplicationContext(), DigitalParentingActivationActivity.class));
                            activity.finish();
                            break;
                        case STATE_START_ACTIVATION:
                        case STATE_ERROR:
                            activity.applyUiState(state);
                            break;
                        case STATE_START_WELCOME_FINISH_UI:
                            activity.startActivity(new Intent(getApplicationContext(), WelcomeScreenActivity.class));
                            // RESULT_FIRST_USER lets the caller tell a completed login apart from
                            // a plain finish.
                            activity.setResult(RESULT_FIRST_USER);
                            activity.finish();
                            break;
                    }
                }
            }
        });
        boolean isRelogin = getIntent().getBooleanExtra("safe.isrelogin", false);
        // With a cached activation code and neither relogin nor home page requested, creation is
        // deferred by one second through MSG_ID_CREATE_WEBVIEW; a missing code, a relogin or the
        // home page creates it at once.
        if (isRelogin || showHomePage || ApplicationSettings.loadCache().getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE) == null) {
            // A recreated activity needs a new web view too; its page state is restored into it.
            if (savedInstanceState == null) {
                applyUiState(SafeLoginCommon.UiState.STATE_LOADING_PAGE);
            }
            createWebView();
        } else {
            // the stored activation code is used by the sign-in page, which loads after a moment
            applyUiState(SafeLoginCommon.UiState.STATE_LOADING_PAGE);
            handler.sendEmptyMessageDelayed(MSG_ID_CREATE_WEBVIEW, 1000);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            // Counterpart of pauseTimers in onPause; WebView timers are paused and resumed for the
            // whole process, not just this view.
            webView.resumeTimers();
        }
    }

    @Override
    public void onPause() {
        if (webView != null) {
            webView.pauseTimers();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            // Detached from the container before destroy so the view hierarchy does not keep a
            // destroyed WebView.
            container.removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (webView != null) {
            // Saves the page history so onRestoreInstanceState can put it back into the web view
            // created in onCreate.
            webView.saveState(outState);
        }
        outState.putString("loading_state", uiState.toString());
        outState.putBoolean("safe.show.home", showHomePage);
        outState.putBoolean("safe.create.account", createAccount);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        // Restores the overlay state, showHomePage and createAccount written by
        // onSaveInstanceState; this runs after onCreate, so the intent values read there are
        // replaced.
        uiState = SafeLoginCommon.UiState.valueOf(savedState.getString("loading_state"));
        showHomePage = savedState.getBoolean("safe.show.home");
        createAccount = savedState.getBoolean("safe.create.account");
        if (webView != null) {
            webView.restoreState(savedState);
        }
    }

    @Override
    public void onBackPressed() {
        // Opening the main screen does not stop the back press; the activity still finishes below.
        if (getIntent().getBooleanExtra("safe.start.main.on.back", false)) {
            TutorialActivity.startMainActivity(this);
        }
        if (viewModel.state == SafeLoginCommon.SafeLoginState.STATE_SWITCH_USER) {
            // Event 49 is also sent with "error" and "success" in onPageStarted, so a switch-user
            // attempt reports how it ended.
            TrackingHelper.getInstance().track(49, "cancelled");
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Only the close button is registered, and it is visible only in STATE_ERROR, so this acts
        // as a retry. MSG_ID_RELOAD_WEB_PAGE has the same value as MSG_ID_CREATE_WEBVIEW, so
        // handleMessage runs createWebView, which with an existing web view skips setup and posts
        // the start URL again.
        applyUiState(SafeLoginCommon.UiState.STATE_LOADING_PAGE);
        handler.sendEmptyMessageDelayed(MSG_ID_RELOAD_WEB_PAGE, 1000);
    }

    private void applyUiState(SafeLoginCommon.UiState uiState) {
        this.uiState = uiState;

        switch (this.uiState) {
            // Activation has been triggered by the redirect, so the page is hidden and the web
            // view torn down a second later by MSG_ID_DESTROY_WEBVIEW.
            case STATE_START_ACTIVATION:
                container.setVisibility(View.GONE);
                findViewById(R.id.safe_auth_overlay).setVisibility(View.VISIBLE);
                findViewById(R.id.safe_auth_status).setVisibility(View.VISIBLE);
                findViewById(R.id.safe_auth_error_text).setVisibility(View.GONE);
                findViewById(R.id.close_button).setVisibility(View.GONE);
                if (webView != null) {
                    // Stop showing recent webpage
                    webView.stopLoading();
                }
                handler.sendEmptyMessageDelayed(MSG_ID_DESTROY_WEBVIEW, 1000);
                break;
            case STATE_ERROR:
                container.setVisibility(View.GONE);
                findViewById(R.id.safe_auth_overlay).setVisibility(View.VISIBLE);
                findViewById(R.id.safe_auth_status).setVisibility(View.GONE);
                TextView textView = ((TextView)findViewById(R.id.safe_auth_error_text));
                // pendingCount holds the code stored by onReceivedError or onReceivedSslError, or
                // 0 after a page start, e.g. "Error: -2" for a lookup failure reported by WebView.
                String errorText = "Check your network connection and try again.\n\nError: " + viewModel.pendingCount;
                textView.setText(errorText);
                textView.setVisibility(View.VISIBLE);
                // Showing the close button gives the user the retry path in onClick.
                findViewById(R.id.close_button).setVisibility(View.VISIBLE);

                if (webView != null) {
                    // Stop showing recent webpage
                    webView.stopLoading();
                }
                break;
            case STATE_LOADING_PAGE:
                container.setVisibility(View.GONE);
                findViewById(R.id.safe_auth_overlay).setVisibility(View.VISIBLE);
                findViewById(R.id.safe_auth_status).setVisibility(View.VISIBLE);
                findViewById(R.id.safe_auth_error_text).setVisibility(View.GONE);
                findViewById(R.id.close_button).setVisibility(View.GONE);
                break;
            case STATE_SHOW_PAGE:
                // Only reveals the web page; the status, error text and close button keep whatever
                // visibility the previous state gave them.
                container.setVisibility(View.VISIBLE);
                findViewById(R.id.safe_auth_overlay).setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    private static final int MSG_ID_CREATE_WEBVIEW = 100;
    private static final int MSG_ID_RELOAD_WEB_PAGE = 100;
    private static final int MSG_ID_DESTROY_WEBVIEW = 101;

    @Override
    public boolean handleMessage(Message message) {
        switch(message.what) {
            case MSG_ID_CREATE_WEBVIEW:
                createWebView();
                return true;
            case MSG_ID_DESTROY_WEBVIEW:
                if (webView != null) {
                    container.removeView(webView);
                    webView.destroy();
                    webView = null;
                }
                return true;
            default:
                return false;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void createWebView() {
        // Setup, clients and cookie policy are applied only when no web view exists; the
        // JavaScript interface, the start URL post and the icon observer below run on every call.
        if (webView == null) {
            webView = new WebView(this, null);
            CosmosUpstream.applyLocale(this);
            webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.setScrollbarFadingEnabled(true);

            configureWebSettings();

            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

            // With multiple windows supported, links that open a new window go through
            // onCreateWindow instead of replacing the sign-in page.
            webView.getSettings().setSupportMultipleWindows(true);

            final SafeLoginActivity activity = this;

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onCreateWindow(WebView webView, boolean dialog, boolean userGesture, Message resultMsg) {
                    // An anchor link with a URL is handed to an external app via ACTION_VIEW;
                    // anything else returns false, so no new window is created.
                    WebView.HitTestResult hitTestResult = webView.getHitTestResult();
                    if (hitTestResult.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                        String newUrl = hitTestResult.getExtra();
                        if (!TextUtils.isEmpty(newUrl)) {
                            final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
                            activity.startActivity(browserIntent);
                            return true;
                        }
                    }
                    return false;
                }
            });

            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // The home page and an error screen keep the current page, so redirect parsing
                    // is skipped there.
                    if (uiState == SafeLoginCommon.UiState.STATE_ERROR || showHomePage) {
                        // Redirects are not handled while an error or the home page is shown
                        return;
                    }

                    // Clears the error code left by a previous failure before this page is judged.
                    viewModel.pendingCount = 0;
                    // Only URLs on the authority tied to viewModel.sessionId carry the result;
                    // other pages load normally.
                    if (SafeLoginUrlUtility.hasAuthority(url, viewModel.sessionId)) {
                        String errorCode = SafeLoginUrlUtility.getErrorCode(url);
                        if (errorCode != null) {
                            SafeLoginUrlUtility.getErrorDescription(url);
                            if (viewModel.state == SafeLoginCommon.SafeLoginState.STATE_SWITCH_USER) {
                                TrackingHelper.getInstance().track(49, "error", errorCode);
                            }
                            viewModel.uiStateLiveData.setValue(SafeLoginCommon.UiState.STATE_ERROR);
                        } else if (SafeLoginUrlUtility.isAbortedMessage(url)) {
                            viewModel.uiStateLiveData.setValue(SafeLoginCommon.UiState.STATE_FINISH_UI);
                        } else {
                            // Activation UI is applied before parsing, so the overlay shows while
                            // credentials, consent and login data are stored.
                            viewModel.uiStateLiveData.setValue(SafeLoginCommon.UiState.STATE_START_ACTIVATION);

                            AppEnvironment.getInstance();
                            if ("https://%1$s.gateway.example/client-api/v3/clients/me/products/app".isEmpty()) {
                                TrackingHelper.getInstance().track(54);
                            }

                            SafeLoginViewModel.handleCredentialUrl(url);

                            // Consent flags from the URL go straight into the feature store; an
                            // empty map leaves the store unchanged.
                            HashMap<SettingKey, Object> features = SafeLoginUrlUtility.parseConsentData(url);
                            if (!features.isEmpty()) {
                                ProtectionManager.getInstance().getFeatureStore().setSettings(features);
                            }

                            // Parameters are parsed according to the current flow; an empty result
                            // means the redirect carried nothing usable and ends in STATE_ERROR.
                            HashMap<ApplicationSettings.Key, Object> data = SafeLoginUrlUtility.parseLoginParameters(url, viewModel.state);
                            if (!data.isEmpty()) {
                                if (viewModel.state == SafeLoginCommon.SafeLoginState.STATE_LOGIN) {
                                    TrackingHelper.getInstance().track(31);
                                } else if (viewModel.state == SafeLoginCommon.SafeLoginState.STATE_SWITCH_USER) {
                                    TrackingHelper.getInstance().track(49, "success");
                                }
                                ApplicationSettings.loadCache().putAll(data);
                                // The next screen depends on the flow, e.g. STATE_SWITCH_USER
                                // stores the data, tracks event 49 "success" and then opens
                                // DigitalParentingActivationActivity and finishes.
                                switch (viewModel.state) {
                                    case STATE_LOGIN:
                                        viewModel.uiStateLiveData.setValue(SafeLoginCommon.UiState.STATE_START_WELCOME_FINISH_UI);
                                        break;
                                    case STATE_SWITCH_USER:
                                        viewModel.uiStateLiveData.setValue(SafeLoginCommon.UiState.STATE_START_DIGIPARENTING_ACTIVATION_FINISH_UI);
                                        break;
                                    case STATE_UPGRADE:
                                        AppEnvironment.getInstance();
                                        if (!"https://%1$s.gateway.example/client-api/v3/clients/me/products/app".isEmpty()) {
                                            viewModel.uiStateLiveData.setValue(SafeLoginCommon.UiState.STATE_START_DIGIPARENTING_ACTIVATION_FINISH_UI);
                                        } else {
                                            viewModel.uiStateLiveData.setValue(SafeLoginCommon.UiState.STATE_FINISH_UI);
                                        }
                                        break;
                                    case STATE_UPGRADE_TO_GET_CCR_CREDENTIALS:
                                        viewModel.uiStateLiveData.setValue(SafeLoginCommon.UiState.STATE_FINISH_UI);
                                        break;
                                    default:
                                        viewModel.uiStateLiveData.setValue(SafeLoginCommon.UiState.STATE_ERROR);
                                }
                            } else {
                                viewModel.uiStateLiveData.setValue(SafeLoginCommon.UiState.STATE_ERROR);
                            }
                        }
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // An error overlay stays in front even when the failing page still finishes
                    // loading.
                    if (uiState != SafeLoginCommon.UiState.STATE_ERROR) {
                        applyUiState(SafeLoginCommon.UiState.STATE_SHOW_PAGE);
                    }
                }

                @Override
                public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                    if (!failingUrl.toLowerCase(Locale.ENGLISH).startsWith("https://" + viewModel.sessionId.toLowerCase(Locale.ENGLISH) + "/")) {
                        viewModel.pendingCount = errorCode;
                        viewModel.uiStateLiveData.setValue(SafeLoginCommon.UiState.STATE_ERROR);
                    }
                }

                @Override
                public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
                    error.getUrl();
                    error.getPrimaryError();
                    // The primary SSL error becomes the code shown in the error text, and cancel
                    // stops the load.
                    viewModel.pendingCount = error.getPrimaryError();
                    handler.cancel();
                    viewModel.uiStateLiveData.setValue(SafeLoginCommon.UiState.STATE_ERROR);
                }
            });

            if (!showHomePage) {
                // Each sign-in starts without cookies; the home page keeps existing ones so an
                // existing session stays signed in.
                CookieManager.getInstance().removeAllCookie();
            }

            container.addView(webView);
        }

        // Exposes viewModel.jsInterface to page scripts as SafeAppInfoProvider; it must be added
        // before the page loads to be visible to it.
        webView.addJavascriptInterface(viewModel.jsInterface, "SafeAppInfoProvider");

        String startUrl = viewModel.getStartUrl();
        String postData = SafeLoginUrlUtility.buildFeatureQuery(viewModel.state);
        // The sign-in page is requested with a POST whose body is built from the current flow
        // state; a null query sends an empty body.
        webView.postUrl(startUrl, postData != null ? postData.getBytes() : new byte[0]);

        viewModel.appIconLiveData.observe(this, new Observer() {
            @Override
            public void onChanged(Object value) {
                AppIconResponseData responseData = (AppIconResponseData) value;
                if (responseData != null) {
                    final String packageName = responseData.packageName;
                    final String requestTag = responseData.requestTag;
                    final String iconData = responseData.iconData;
                    // Calls the page function named by requestTag with the package name and icon
                    // data as its two string arguments, but only when all three values are
                    // non-empty; posting runs it on the web view's thread.
                    if (!packageName.isEmpty() && !requestTag.isEmpty() && !iconData.isEmpty()) {
                        if (webView != null) {
                            webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadUrl("javascript:" + requestTag + "(\"" + packageName + "\", \"" + iconData + "\")");
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebSettings() {
        WebSettings webSettings = webView.getSettings();
        // JavaScript is required for the sign-in page and the SafeAppInfoProvider interface; form
        // data and passwords are not stored, and file and content URLs are refused.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowContentAccess(false);
    }
}
